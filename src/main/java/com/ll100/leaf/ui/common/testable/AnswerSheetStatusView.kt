/*
 * A horizontal row holding one warning-coloured line that tells the student the sheet is being
 * marked and to pull down to refresh later.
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
 * Shown on a homework while its answer sheet is still being marked.
 */
class AnswerSheetStatusView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        val textView = TextView(context)
        textView.text = "答卷正在批改中, 请稍后下拉刷新"
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_warning))
        // 16 and 10 are dip values, turned into pixels for the screen's density.
        textView.setPadding(context.dip(16), context.dip(10), context.dip(16), context.dip(10))
        addView(textView)
    }
}
