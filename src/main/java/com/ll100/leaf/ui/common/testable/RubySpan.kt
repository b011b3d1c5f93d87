package com.ll100.leaf.ui.common.testable

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

class RubySpan(env: RenderEnv, ruby: String, textView: StyledTextView): ReplacementSpan() {
  private val textView: StyledTextView = textView
  private val paint = Paint()
  private val rubyText: String = ruby
  private var rubyWidth = 0
  private var textWidth = 0

  init {
    paint.style = Paint.Style.FILL
    paint.color = textView.currentTextColor
    paint.isAntiAlias = true
  }

  override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
    // Ruby text is drawn at half size, centered above the base text
    this.paint.textSize = paint.textSize / 2
    // The widths come from the last getSize call. If drawing happens before any measuring, the
    // ruby is centered on zero widths.
    canvas.drawText(rubyText, (textWidth - rubyWidth) / 2 + x, top.toFloat() + 8, this.paint)
    canvas.drawText(text, start, end, x, (y).toFloat(), paint)
    textView.invalidate()
  }

  override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
    // This is measured with the span's own paint, set to half the base text size before measuring.
    this.paint.textSize = paint.textSize / 2
    rubyWidth = this.paint.measureText(rubyText).toInt()
    textWidth = paint.measureText(text, start, end).toInt()

    // Only the base text width is reserved, so a wider ruby extends past it.
    return textWidth
  }
}
