// Stand-in for androidx.percentlayout (not served by any registry here): only the members this app calls, written from its callers.
package androidx.percentlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/** Lays out as a RelativeLayout (no percentage sizes). */
open class PercentRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs)
