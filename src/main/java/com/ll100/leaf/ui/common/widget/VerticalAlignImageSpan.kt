package com.ll100.leaf.ui.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An inline image (its bounds already set) whose bottom sits offset pixels above the baseline, as
 * CSS vertical-align does; a negative offset lowers it. The line grows to hold it.
 */
class VerticalAlignImageSpan(drawable: Drawable, private val offset: Float) : ImageSpan(drawable) {

  override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
    val bounds = drawable.bounds
    if (fm != null) {
      val top = -(bounds.height() + offset.toInt())
      val bottom = maxOf(0, -offset.toInt())
      val fontMetrics = paint.fontMetricsInt
      fm.ascent = minOf(fontMetrics.ascent, top)
      fm.top = fm.ascent
      fm.descent = maxOf(fontMetrics.descent, bottom)
      fm.bottom = fm.descent
    }
    return bounds.right
  }

  override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
    canvas.save()
    canvas.translate(x, y - drawable.bounds.height() - offset)
    drawable.draw(canvas)
    canvas.restore()
  }
}
