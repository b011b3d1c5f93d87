// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.github.mikephil.charting.data.PieData
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws one arc per entry, clockwise from 12 o'clock, each spanning its share of the sum of the
 * values, with a hole of holeRadius percent of the radius and, when the value text size is above
 * zero, each slice's share in percent on it.
 */
class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Chart<PieData>(context, attrs) {
    /** Percent of the radius. */
    var holeRadius = 50f
    var isRotationEnabled = true
    private var entryLabels = true
    private var transparentCircle = 55f

    fun setDrawEntryLabels(enabled: Boolean) {
        entryLabels = enabled
    }

    /** Percent of the radius. */
    fun setTransparentCircleRadius(percent: Float) {
        transparentCircle = percent
    }

    override fun hasValues(data: PieData) = data.dataSet.entries.isNotEmpty()

    override fun drawData(canvas: Canvas, data: PieData) {
        val set = data.dataSet
        val values = set.entries.map { maxOf(0f, it.value) }
        val total = values.sum()
        val radius = min(width, height) / 2f - 4 * density
        if (total <= 0f || radius <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val gap = if (values.size > 1) Math.toDegrees((set.sliceSpace * density / radius).toDouble()).toFloat() else 0f

        paint.reset()
        paint.isAntiAlias = true
        var angle = -90f
        values.forEachIndexed { i, value ->
            val sweep = value / total * 360f
            paint.color = if (set.colors.isEmpty()) Color.GRAY else set.colors[i % set.colors.size]
            canvas.drawArc(oval, angle, maxOf(0f, sweep - gap), true, paint)
            angle += sweep
        }

        val hole = radius * holeRadius / 100f
        val transparent = radius * transparentCircle / 100f
        if (transparent > hole) {
            paint.color = Color.argb(100, 255, 255, 255)
            canvas.drawCircle(cx, cy, transparent, paint)
        }
        if (hole > 0f) {
            paint.color = Color.WHITE
            canvas.drawCircle(cx, cy, hole, paint)
        }

        if (data.textSize > 0f) {
            paint.color = Color.WHITE
            paint.textSize = data.textSize * density
            paint.textAlign = Paint.Align.CENTER
            val labelRadius = (radius + hole) / 2f
            angle = -90f
            for (value in values) {
                val sweep = value / total * 360f
                val mid = Math.toRadians((angle + sweep / 2).toDouble())
                val text = "${(value / total * 100).roundToInt()}%"
                canvas.drawText(text, cx + labelRadius * cos(mid).toFloat(), cy + labelRadius * sin(mid).toFloat(), paint)
                angle += sweep
            }
        }
    }
}
