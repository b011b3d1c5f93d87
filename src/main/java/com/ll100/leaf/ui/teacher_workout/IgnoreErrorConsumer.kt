package com.ll100.leaf.ui.teacher_workout

/**
 * Errors on the time-update stream are dropped, so the progress display stops updating without
 * showing an alert.
 */
object IgnoreErrorConsumer : h.a.t.d_2<Throwable> {
    override fun accept(error: Throwable) {
    }
}
