// Stand-in for CounterFab (not served by any registry here): only the members this app calls, written from its callers.
package com.andremion.counterfab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.max

/** A FloatingActionButton that draws a count badge at its top right corner while the count is above 0. */
open class CounterFab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FloatingActionButton(context, attrs) {

    private var count = 0

    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }

    fun setCount(count: Int) {
        val value = max(0, count)
        if (value == this.count) return
        this.count = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0) return
        val text = if (count > 99) "99+" else count.toString()
        val radius = max(textPaint.textSize, textPaint.measureText(text) / 2f + textPaint.textSize / 3f)
        val cx = width - radius
        val cy = radius
        canvas.drawCircle(cx, cy, radius, badgePaint)
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, cx, baseline, textPaint)
    }
}
