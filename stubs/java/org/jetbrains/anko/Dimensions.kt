// Stand-in for Anko commons (not served by any registry here): only the members this app calls, written from its callers.
package org.jetbrains.anko

import android.content.Context
import android.view.View

/** [value] density-independent pixels in pixels of this screen. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)
