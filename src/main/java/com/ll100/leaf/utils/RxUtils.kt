package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

object RxUtils {
  /**
   * The seconds left, on the main thread: seconds at once, then one less each second down to 0,
   * then completes. countdown(3) emits 3, 2, 1, 0.
   */
  fun countdown(seconds: Int): Observable<Int> {
    return Observable.intervalRange(0, seconds.toLong() + 1, 0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
      .map { seconds - it.toInt() }
  }
}
