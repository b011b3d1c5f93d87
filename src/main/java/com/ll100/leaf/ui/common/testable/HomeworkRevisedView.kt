/*
 * A row with one warning-coloured line, blank until showItems fills it with the unrevised and
 * total counts.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.QuestionAttempt
import com.ll100.leaf.model.RevisionState
import org.jetbrains.anko.dip

/**
 * The homework's questions to revise (订正): how many are still to do; tapping opens the revision.
 */
class HomeworkRevisedView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_warning))
        textView.setPadding(context.dip(16), context.dip(10), context.dip(16), context.dip(10))
        addView(textView)
    }

    fun showItems(revisionItems: List<QuestionAttempt>) {
        // Every state other than revised counts as still to do: 5 items with 2 revised read 有 3
        // 道错题待订正 (共 5 道); an empty list gives 0 of 0.
        val unrevised = revisionItems.count { it.state != RevisionState.revised }
        textView.text = "有 $unrevised 道错题待订正 (共 ${revisionItems.size} 道), 点击开始订正"
    }
}
