/*
 * Wraps one UserInput for upload with a state and an optional fallback task, so that a task in
 * retry can hand off along a chain of fallbacks.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.UserInput
import java.util.Date

class UploadTask(val userInput: UserInput) {
  val questionInputId get() = userInput.questionInputId

  /**
   * A missing revision reads as 0.
   */
  val revision get() = userInput.revision ?: 0
  var fallback: UploadTask? = null
  var state = UploadState.pending

  @Suppress("unused")
  fun recordTime(date: Date) {
    return
  }

  @Suppress("unused")
  fun recordError(e: Throwable) {
    return
  }

  // Follows the retry chain to the task that still has to be handled
  fun resolve(): UploadTask {
    // For example, A in retry with fallback B in retry with fallback C uploading resolves to C. If
    // B were pending, A itself is returned.
    return if (state == UploadState.retry && fallback?.state != UploadState.pending) {
      fallback!!.resolve()
    } else {
      this
    }
  }

  enum class UploadState {
    pending, uploading, uploaded, failed, retry
  }
}
