/*
 * Keeps the default shadow size but anchors the shadow at the given offset, so it stays where the
 * finger grabbed the view.
 */
package com.ll100.leaf.ui.common.widget

import android.graphics.Point
import android.view.View

class OffsetDragShadowBuilder(private val offsetX: Int, private val offsetY: Int,
                              v: View) : View.DragShadowBuilder(v) {
  override fun onProvideShadowMetrics(shadowSize: Point?, touchPoint: Point?) {
    super.onProvideShadowMetrics(shadowSize, touchPoint)
    touchPoint?.set(offsetX, offsetY)
  }
}
