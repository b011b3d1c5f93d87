/*
 * Turns a chart axis value into the deadline date of the ranking at that index, formatted as month
 * and day.
 */
package com.ll100.leaf.ui.teacher_clazz

import com.github.mikephil.charting.formatter.ValueFormatter
import com.ll100.leaf.model.Ranking
import com.ll100.leaf.utils.DateFormats

class RankingDateFormatter(private val rankings: List<Ranking>): ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        // Truncated to an index, so 2.0 and 2.9 both read rankings[2]; a value outside the list's
        // range throws.
        val pos = value.toInt()

        val ranking = rankings[pos]
        val periodDeadlineOn = ranking.periodDeadlineOn

        return DateFormats.formatDate(periodDeadlineOn, DateFormats.monthDayPattern)
    }
}
