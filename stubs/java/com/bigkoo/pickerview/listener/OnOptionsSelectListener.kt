// Stand-in for Android-PickerView (not served by any registry here): only the members this app calls, written from its callers.
package com.bigkoo.pickerview.listener

import android.view.View

fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
