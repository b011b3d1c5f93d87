// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import kotlin.math.ceil

/**
 * Draws each line as a polyline (smoothed for CUBIC_BEZIER) over an x axis labelled through the
 * axis formatter at each entry's x, with the left axis, its grid lines and the value labels.
 */
class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Chart<LineData>(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    /**
     * Never drawn in this stub, unlike the library, which draws the right axis while it is
     * enabled.
     */
    val axisRight = YAxis()
    /** Space around the drawing, in dp. */
    var minOffset = 15f
    /**
     * Stored only: this stub draws no highlight, while the library highlights the touched entry.
     */
    var isHighlightPerTapEnabled = true
    var isHighlightPerDragEnabled = true
    private var borders = false
    private var scaleEnabled = true
    private var gridBackground = false

    fun setDrawBorders(enabled: Boolean) {
        borders = enabled
    }

    fun setScaleEnabled(enabled: Boolean) {
        // Stored only: this stub has no touch handling, so the chart never pans or zooms, unlike
        // the library's scale gestures.
        scaleEnabled = enabled
    }

    fun setDrawGridBackground(enabled: Boolean) {
        gridBackground = enabled
    }

    override fun hasValues(data: LineData) = data.entryCount > 0

    override fun drawData(canvas: Canvas, data: LineData) {
        val entries = data.dataSets.flatMap { it.entries }
        var minX = entries.minOf { it.x } - xAxis.spaceMin
        var maxX = entries.maxOf { it.x } + xAxis.spaceMax
        var minY = if (axisLeft.axisMinimum.isNaN()) entries.minOf { it.y } else axisLeft.axisMinimum
        var maxY = entries.maxOf { it.y }
        if (maxY <= minY) maxY = minY + 1
        if (maxX <= minX) maxX = minX + 1

        val textSize = 10 * density
        val offset = minOffset * density
        val atBottom = xAxis.position == XAxis.XAxisPosition.BOTTOM
        val left = offset + if (axisLeft.isEnabled) 3 * textSize else 0f
        val top = offset + textSize * 1.5f
        val right = width - offset
        val bottom = height - offset - if (atBottom) textSize * 1.5f else 0f
        if (right <= left || bottom <= top) return
        val mapX = { x: Float -> left + (x - minX) / (maxX - minX) * (right - left) }
        val mapY = { y: Float -> bottom - (y - minY) / (maxY - minY) * (bottom - top) }

        paint.reset()
        paint.isAntiAlias = true
        if (gridBackground) {
            paint.color = Color.rgb(240, 240, 240)
            canvas.drawRect(left, top, right, bottom, paint)
        }
        paint.textSize = textSize
        paint.color = Color.DKGRAY

        val grid = Paint(Paint.ANTI_ALIAS_FLAG)
        grid.color = Color.LTGRAY
        grid.style = Paint.Style.STROKE

        // Left axis: grid lines and labels at granularity steps, about six of them at most.
        if (axisLeft.isEnabled) {
            val wanted = (maxY - minY) / 5f
            var step = if (axisLeft.isGranularityEnabled) axisLeft.granularity else 0f
            step = if (step <= 0f) wanted else if (step < wanted) ceil(wanted / step) * step else step
            axisLeft.gridDash?.let {
                grid.pathEffect = DashPathEffect(floatArrayOf(it[0] * density, it[1] * density), it[2] * density)
            }
            paint.textAlign = Paint.Align.RIGHT
            var v = minY
            while (v <= maxY + step / 1000f) {
                val y = mapY(v)
                if (axisLeft.gridLines) {
                    canvas.drawPath(Path().apply { moveTo(left, y); lineTo(right, y) }, grid)
                }
                canvas.drawText(axisLeft.valueFormatter.getFormattedValue(v), left - textSize / 2, y + textSize / 3, paint)
                v += step
            }
            if (axisLeft.axisLine) canvas.drawLine(left, top, left, bottom, paint)
        }

        // X axis: the axis line and a label at each entry's x.
        if (xAxis.isEnabled) {
            val axisY = if (atBottom) bottom else top
            if (xAxis.axisLine) canvas.drawLine(left, axisY, right, axisY, paint)
            paint.textAlign = Paint.Align.CENTER
            // Labels sit at each distinct entry x, whereas the library places x labels at
            // intervals it computes for the axis range.
            for (x in entries.map { it.x }.distinct().sorted()) {
                val px = mapX(x)
                if (xAxis.gridLines) canvas.drawLine(px, top, px, bottom, grid)
                val labelY = if (atBottom) axisY + textSize * 1.3f else axisY - textSize * 0.4f
                canvas.drawText(xAxis.valueFormatter.getFormattedValue(x), px, labelY, paint)
            }
        }
        if (borders) {
            paint.style = Paint.Style.STROKE
            canvas.drawRect(left, top, right, bottom, paint)
            paint.style = Paint.Style.FILL
        }

        for (set in data.dataSets) {
            if (set.entries.isNotEmpty()) drawLine(canvas, set, mapX, mapY, bottom, textSize)
        }
    }

    private fun drawLine(canvas: Canvas, set: ILineDataSet, mapX: (Float) -> Float, mapY: (Float) -> Float, bottom: Float, textSize: Float) {
        val points = set.entries.map { Pair(mapX(it.x), mapY(it.y)) }
        val path = Path()
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) {
                path.moveTo(x, y)
            } else if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                val (px, py) = points[i - 1]
                val dx = (x - px) / 2
                path.cubicTo(px + dx, py, x - dx, y, x, y)
            } else {
                path.lineTo(x, y)
            }
        }

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        if (set.isDrawFilledEnabled()) {
            val fill = Path(path)
            fill.lineTo(points.last().first, bottom)
            fill.lineTo(points.first().first, bottom)
            fill.close()
            p.color = set.fillColor
            p.alpha = 85
            canvas.drawPath(fill, p)
        }
        p.color = set.color
        p.style = Paint.Style.STROKE
        p.strokeWidth = density
        canvas.drawPath(path, p)

        p.style = Paint.Style.FILL
        p.textSize = textSize
        p.textAlign = Paint.Align.CENTER
        val radius = set.circleRadius * density
        set.entries.forEachIndexed { i, entry ->
            val (x, y) = points[i]
            p.color = set.getCircleColor()
            canvas.drawCircle(x, y, radius, p)
            if (set.isDrawCircleHoleEnabled()) {
                p.color = Color.WHITE
                canvas.drawCircle(x, y, radius / 2, p)
            }
            p.color = set.color
            canvas.drawText(set.valueFormatter.getFormattedValue(entry.y), x, y - radius - textSize / 3, p)
        }
    }
}
