/*
 * A ReplacementSpan that reports its text's measured width in getSize, so layout reserves the same
 * space as plain text. In draw, it walks the characters and keeps a running right edge. It marks
 * each character with a filled circle on the line's bottom edge, then draws the text itself at the
 * original x and baseline.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R

// Draws the text with a dot under the middle of each character
class DotUnderlineSpan(private val env: RenderEnv) : ReplacementSpan() {
    private val paint = Paint()
    private var textWidth = -1
    private val dotBounds = RectF()

    init {
        paint.setAntiAlias(true)
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        var offset = x
        for (i in start until end) {
            val charWidth = paint.measureText(text.subSequence(i, i + 1).toString())
            offset += charWidth
            // dotBounds is written here but not read anywhere in this class.
            dotBounds[offset, top.toFloat(), offset] = bottom.toFloat()
            this.paint.setColor(ContextCompat.getColor(env.context, R.color.text_primary_color))
            this.paint.setStyle(Paint.Style.FILL)
            // The centre is the right edge minus half the width: with x=10 and widths 8 then 6,
            // the dots land at 14 and 21, each with radius 4.
            canvas.drawCircle(offset - charWidth / 2, bottom.toFloat(), 4f, this.paint)
        }
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fmi: Paint.FontMetricsInt?
    ): Int {
        // Width is truncated to Int, and fmi is left untouched, so the span does not change the
        // line height.
        textWidth = paint.measureText(text, start, end).toInt()
        return textWidth
    }
}
