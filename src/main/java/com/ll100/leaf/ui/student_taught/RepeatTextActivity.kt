/*
 * Entry screen for a repeat-after-text exercise on a courseware. The study start emits true at
 * once. The text is fetched by the courseware token and bound, with the courseware standard stored
 * as the score type. The start button opens RepeatTextTestingActivity. The redo button does the
 * same only for a subscribed account and shows a SubscribeDialog otherwise.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.StudentRepeatTextRequest
import com.ll100.leaf.common.dialog.SubscribeDialog
import com.ll100.leaf.ui.common.speakable.PlaybackController
import io.reactivex.Observable
import org.jetbrains.anko.internals.AnkoInternals

class RepeatTextActivity : StudyTestableActivity() {

  override fun observeStudyStart(): Observable<Boolean> {
    return Observable.just(true)
  }

  override fun requestSpeakableJson(): Observable<String> {
    scoreType = courseware.standard
    val request = StudentRepeatTextRequest().apply {
      configureRequest()
      setToken(courseware.token)
    }
    // The emitted string carries no data; it only signals that bindRepeatText has run.
    return executeRequest(request).map { bindRepeatText(it); "OK" }
  }

  override fun getSpeakableItem(index: Int): PlaybackController {
    // Items are not played on this screen, so any call to this method throws.
    throw NotImplementedError("should never invoke!")
  }

  override fun selectItem(index: Int, seek: Boolean) {
    this.index = index
  }

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)

    coursewareTypeTitle.text = listOfNotNull("课本跟读", courseware.subhead).joinToString(" - ")

    startSection.bind(courseware)
    startSection.startButton.setOnClickListener {
      startTesting()
    }
    redoSection.redoButton.setOnClickListener {
      if (!account.subscribed(courseware.ticketCode)) {
        SubscribeDialog(this@RepeatTextActivity, appSettings, account, courseware.ticketCode).show()
      }
      else {
        startTesting()
      }
    }
  }

  override fun onItemFinished() {
  }

  private fun startTesting() {
    // Passes courseware and schoolbook as extras and starts the activity for a result with request
    // code 0.
    startActivityForResult(AnkoInternals.createIntent(this, RepeatTextTestingActivity::class.java, arrayOf("courseware" to courseware, "schoolbook" to schoolbook)), 0)
  }
}
