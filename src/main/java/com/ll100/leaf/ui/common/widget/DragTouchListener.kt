/*
 * Starts a drag of the floating button once a touch moves far enough from where it went down,
 * keeping the down point in shared float references.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class DragTouchListener(private val button: FloatingDraggableActionButton, private val downX: Ref.FloatRef, private val downY: Ref.FloatRef) : View.OnTouchListener {
  override fun onTouch(v: View?, event: MotionEvent): Boolean {
    when (event.action){
      MotionEvent.ACTION_DOWN ->
      {
        downX.element = event.x
        downY.element = event.y
      }
      MotionEvent.ACTION_MOVE ->{
        val offsetX = event.x - downX.element
        val offsetY = event.y - downY.element
        // Start dragging only once the finger has moved far enough
        if (Math.sqrt(Math.pow(offsetX.toDouble(), 2.0) + Math.pow(offsetY.toDouble(), 2.0)) > 50){
          val data = ClipData.newPlainText("", "")
          val shadowBuilder = OffsetDragShadowBuilder(abs(event.x.toInt()), abs(event.y.toInt()), button)
          button.startDrag(data, shadowBuilder, button, 0)
        }
      }
    }
    // Returning false leaves the event to the button's other handlers, such as clicks.
    return false
  }
}
