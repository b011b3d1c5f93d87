/*
 * A no-op zero-argument function object, used as a default callback.
 */
package com.ll100.leaf.ui.teacher_workout

object EmptyCallback : (() -> Unit) {
    override fun invoke() {
    }
}
