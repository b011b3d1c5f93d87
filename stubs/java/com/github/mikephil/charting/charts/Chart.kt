// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend

/** A View that draws its data plainly; with no data it shows a short notice instead. */
abstract class Chart<T : Any> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: T? = null
        set(value) {
            field = value
            invalidate()
        }
    val description = Description()
    val legend = Legend()
    private var touchEnabled = true
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val density = context.resources.displayMetrics.density

    fun clear() {
        data = null
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
        isClickable = enabled
    }

    protected abstract fun hasValues(data: T): Boolean

    protected abstract fun drawData(canvas: Canvas, data: T)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = data
        if (current == null || !hasValues(current)) {
            paint.reset()
            paint.isAntiAlias = true
            paint.color = Color.rgb(247, 189, 51)
            paint.textSize = 12 * density
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText("No chart data available.", width / 2f, height / 2f, paint)
            return
        }
        drawData(canvas, current)
    }
}
