/*
 * Hides the floating button while a drag is in progress and shows it again when the drag ends, so
 * only its shadow is visible meanwhile.
 */
package com.ll100.leaf.ui.common.widget

import android.view.DragEvent
import android.view.View

internal class DragVisibilityListener(private val button: FloatingDraggableActionButton) : View.OnDragListener {
  override fun onDrag(v: View?, event: DragEvent): Boolean {
    when (event.action) {
      DragEvent.ACTION_DRAG_STARTED ->
        button.visibility = View.INVISIBLE

      DragEvent.ACTION_DRAG_ENDED ->
        button.visibility = View.VISIBLE

    }
    return true
  }
}
