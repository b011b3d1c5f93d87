/*
 * A row with one danger-coloured line; it stays blank until showRemark puts the remark after a
 * fixed prefix.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import org.jetbrains.anko.dip

/**
 * The teacher's remark on a homework sent back to be done again.
 */
class HomeworkRejectedView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_danger))
        textView.setPadding(context.dip(16), context.dip(10), context.dip(16), context.dip(10))
        addView(textView)
    }

    fun showRemark(remark: String) {
        // Each call replaces the text, so only the latest remark shows; an empty remark leaves
        // only the prefix.
        textView.text = "老师退回了作业: $remark"
    }
}
