package com.ll100.leaf.utils

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Errors a screen need not show: a request cut off because the call was cancelled (e.g. the
 * screen went away). handle() returns true for those; a timeout is still shown.
 */
object ApiErrorHandler {
  fun handle(error: Throwable): Boolean {
    val cancelled = error is CancellationException ||
      (error is InterruptedIOException && error !is SocketTimeoutException)
    if (cancelled) {
      Timber.d(error, "request cancelled")
    }
    return cancelled
  }
}
