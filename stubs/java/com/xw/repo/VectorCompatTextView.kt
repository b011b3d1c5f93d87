// Stand-in for VectorCompatTextView (not served by any registry here): only the members this app calls, written from its callers.
package com.xw.repo

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A plain AppCompatTextView (its compound drawables come from the usual android:drawable* attributes). */
open class VectorCompatTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
