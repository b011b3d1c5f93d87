/*
 * Binds each question category row in the list: its name, its error-question count, a divider
 * shown under every row but the last, and a check or uncheck icon that reflects whether the
 * category's id is in the shared categoryIds list.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.QuestionCategory

class QuestionCategoryAdapter(questionCategories: List<QuestionCategory>, private val categoryIds: ArrayList<Long>) : BaseQuickAdapter<QuestionCategory, BaseViewHolder>(R.layout.errorbag_stat_group_item, questionCategories) {
    override fun convert(holder: BaseViewHolder, questionCategory: QuestionCategory) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.errorbag_stat_group_item_name).text = questionCategory.name
            findViewById<TextView>(R.id.errorbag_stat_group_item_count).text = questionCategory.errorbagQuestionsCount.toString()
            val dividerView = findViewById<View>(R.id.divider_view)
            val checkIconView = findViewById<ImageView>(R.id.select_icon_image)
            checkIconView.visibility = View.VISIBLE
            // last() compares by equality, so any row equal to the final category also loses its
            // divider.
            if (data.last() == questionCategory) {
                dividerView.visibility = View.GONE
            } else {
                dividerView.visibility = View.VISIBLE
            }

            // categoryIds is the same list the caller passed in, so changes made to it elsewhere
            // show up the next time rows are rebound.
            if (categoryIds.contains(questionCategory.id)) {
                checkIconView.setImageResource(R.drawable.select_check)
            } else {
                checkIconView.setImageResource(R.drawable.select_uncheck)
            }
        }
    }
}
