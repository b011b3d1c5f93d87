/*
 * Starts a drag of the floating button once the finger has moved far enough from where it went
 * down. The point saved on ACTION_DOWN is the origin for each ACTION_MOVE distance check. The
 * button itself goes in as the drag's local state.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

internal class ButtonDragTouchListener(val button: FloatingDraggableActionCounterButton): View.OnTouchListener {
    private var downX = 0f
    private var downY = 0f

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - downX
                val deltaY = event.y - downY
                // Straight-line distance: a move of (30, 40) gives 50, which does not start a
                // drag, while (30, 41) gives about 50.6, which does.
                val distance = sqrt(deltaX.toDouble().pow(2.0) + deltaY.toDouble().pow(2.0))
                if (distance > 50) { // Threshold distance before a drag is started
                    val dragData = ClipData.newPlainText("", "")
                    // Offsetting the shadow by the touch point keeps it under the finger instead
                    // of at its top-left corner.
                    val shadowBuilder = OffsetDragShadowBuilder(abs(event.x.toInt()), abs(event.y.toInt()), button)
                    button.startDrag(dragData, shadowBuilder, button, 0)
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }
}
