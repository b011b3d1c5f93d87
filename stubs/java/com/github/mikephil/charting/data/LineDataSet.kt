// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/** One line: its points and how they are drawn. */
class LineDataSet(entries: List<Entry>?, val label: String?) : ILineDataSet {
    enum class Mode { LINEAR, CUBIC_BEZIER }

    override val entries: List<Entry> = entries ?: ArrayList()
    override var color = Color.rgb(140, 234, 255)
    override var mode = Mode.LINEAR
    override var circleRadius = 8f
    override var fillColor = Color.rgb(140, 234, 255)
    override var valueFormatter = ValueFormatter()
    private var circleColorValue = Color.rgb(140, 234, 255)
    private var circleHole = true
    private var filled = false

    fun setCircleColor(color: Int) {
        circleColorValue = color
    }

    override fun getCircleColor() = circleColorValue

    fun setDrawCircleHole(enabled: Boolean) {
        circleHole = enabled
    }

    override fun isDrawCircleHoleEnabled() = circleHole

    fun setDrawFilled(enabled: Boolean) {
        filled = enabled
    }

    override fun isDrawFilledEnabled() = filled
}
