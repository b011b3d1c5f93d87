// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/** The lines a LineChart shows. */
class LineData(val dataSets: List<ILineDataSet>) {
    val entryCount: Int
        get() = dataSets.sumOf { it.entries.size }
}

/** The slices of a pie; slice i gets colour i modulo the number of colours. */
class PieDataSet(entries: List<PieEntry>?, val label: String?) {
    val entries: List<PieEntry> = entries ?: ArrayList()
    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))
    var sliceSpace = 0f
    var selectionShift = 18f
}

/** The slices a PieChart shows; a value text size of zero draws no value labels. */
class PieData(val dataSet: PieDataSet) {
    internal var textSize = 13f

    fun setValueTextSize(size: Float) {
        textSize = size
    }
}
