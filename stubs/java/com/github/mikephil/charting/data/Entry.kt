// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data

/** One point of a chart: x along the horizontal axis, y the value. */
open class Entry(val x: Float, val y: Float)

/** One pie slice; its share of the pie is its value over the sum of all values. */
class PieEntry(val value: Float) : Entry(0f, value)
