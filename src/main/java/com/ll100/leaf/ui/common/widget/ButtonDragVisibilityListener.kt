/*
 * Hides the floating button for the length of a drag and shows it again when the drag ends.
 */
package com.ll100.leaf.ui.common.widget

import android.view.DragEvent
import android.view.View

internal class ButtonDragVisibilityListener(val button: FloatingDraggableActionCounterButton): View.OnDragListener {
    override fun onDrag(view: View?, event: DragEvent): Boolean {
        // The button stays hidden while its drag shadow is shown
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                button.visibility = View.INVISIBLE
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                button.visibility = View.VISIBLE
            }
        }
        // Returning true for every event, including ACTION_DRAG_STARTED, keeps this listener
        // receiving the drag's later events.
        return true
    }
}
