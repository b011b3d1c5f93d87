package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * A screen that counts the seconds spent on it: startSpentTimer counts from 0, one a second on
 * the main thread, calling updateSpentTimeText after each tick; stopSpentTimer stops counting and
 * keeps spentTime.
 */
interface SpentTimeListener {
  var spentTime: Long?
  var spentTimeInterval: Disposable?

  fun updateSpentTimeText()

  fun startSpentTimer() {
    stopSpentTimer()
    spentTime = 0
    updateSpentTimeText()
    spentTimeInterval = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
      .subscribe {
        spentTime = (spentTime ?: 0) + 1
        updateSpentTimeText()
      }
  }

  fun stopSpentTimer() {
    spentTimeInterval?.dispose()
    spentTimeInterval = null
  }
}
