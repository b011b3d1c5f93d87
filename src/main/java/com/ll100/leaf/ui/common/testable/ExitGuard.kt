package com.ll100.leaf.ui.common.testable

import io.reactivex.Observable

/**
 * A page that may keep the user from leaving it: checkExit emits whether leaving is confirmed.
 */
interface ExitGuard {
    fun confirmLeave(): Observable<Boolean> = Observable.just(true)

    fun checkExit(): Observable<Boolean> = confirmLeave()
}
