// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter

/** What LineChart reads from a line when it draws it. */
interface ILineDataSet {
    val entries: List<Entry>
    val color: Int
    val mode: LineDataSet.Mode
    val circleRadius: Float
    val fillColor: Int
    val valueFormatter: ValueFormatter
    fun getCircleColor(): Int
    fun isDrawCircleHoleEnabled(): Boolean
    fun isDrawFilledEnabled(): Boolean
}
