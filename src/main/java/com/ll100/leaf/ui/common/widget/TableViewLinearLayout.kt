/*
 * A vertical LinearLayout that draws the tableview_divider drawable above the first child, between
 * children and below the last. For example, three children get four dividers.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.ll100.bang_speak.R

class TableViewLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        orientation = VERTICAL

        dividerDrawable = ResourcesCompat.getDrawable(resources, R.drawable.tableview_divider, context.theme)

        showDividers = SHOW_DIVIDER_MIDDLE or SHOW_DIVIDER_BEGINNING or SHOW_DIVIDER_END
    }
}
