package com.ll100.leaf.ui.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An icon (its bounds already set) centred on the middle of the text line it stands in.
 */
class IconImageSpan(drawable: Drawable) : ImageSpan(drawable) {

  override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
    val fontMetrics = paint.fontMetricsInt
    val textCentre = y + (fontMetrics.ascent + fontMetrics.descent) / 2
    canvas.save()
    canvas.translate(x, (textCentre - drawable.bounds.height() / 2).toFloat())
    drawable.draw(canvas)
    canvas.restore()
  }
}
