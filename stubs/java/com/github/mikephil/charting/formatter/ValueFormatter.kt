// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.formatter

/** Turns a chart value into the text drawn for it; subclasses override getFormattedValue. */
open class ValueFormatter {
    open fun getFormattedValue(value: Float): String =
        if (value == value.toLong().toFloat()) value.toLong().toString() else String.format("%.1f", value)
}
