/*
 * An RxJava error consumer that discards every throwable it receives.
 */
package com.ll100.leaf.ui.teacher_workout
import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
    }
}
