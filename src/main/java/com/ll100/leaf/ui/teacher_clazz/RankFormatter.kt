/*
 * Labels chart values as a rank. The float is truncated, so 3.7 shows as rank 3.
 */
package com.ll100.leaf.ui.teacher_clazz

import com.github.mikephil.charting.formatter.ValueFormatter

class RankFormatter: ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return "第 ${value.toInt()} 名"
    }
}
