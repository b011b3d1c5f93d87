/*
 * A no-op zero-argument function object, usable wherever a callback is required.
 */
package com.ll100.leaf.ui.teacher_workout

object EmptyAction : (() -> Unit) {
    override fun invoke() {
    }
}
