// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

/** A part of a chart that can be switched off. */
abstract class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class Legend : ComponentBase()

/** Axis settings read by the chart when it draws its axis line, grid lines and labels. */
abstract class AxisBase : ComponentBase() {
    internal var gridLines = true
    internal var axisLine = true
    internal var gridDash: FloatArray? = null
    var isGranularityEnabled = false
    var granularity = 1f
        set(value) {
            field = value
            isGranularityEnabled = true
        }
    var valueFormatter: ValueFormatter = ValueFormatter()
    var spaceMin = 0f
    var spaceMax = 0f
    /** NaN until set: the chart then starts the axis at the smallest value. */
    var axisMinimum = Float.NaN

    fun setDrawGridLines(enabled: Boolean) {
        gridLines = enabled
    }

    fun setDrawAxisLine(enabled: Boolean) {
        axisLine = enabled
    }

    /** Lengths in dp. */
    fun enableGridDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        gridDash = floatArrayOf(lineLength, spaceLength, phase)
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    internal var zeroLine = false

    fun setDrawZeroLine(enabled: Boolean) {
        zeroLine = enabled
    }
}
