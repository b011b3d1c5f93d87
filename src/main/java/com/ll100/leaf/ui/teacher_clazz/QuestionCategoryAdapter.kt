/*
 * Fills one row per question category with its name and its errorbag question count. It hides the
 * divider under the final row and serves as the inner list of QuestionCategoryGroupAdapter, one
 * instance per group.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.QuestionCategory

class QuestionCategoryAdapter(questionCategories: List<QuestionCategory>) : BaseQuickAdapter<QuestionCategory, BaseViewHolder>(R.layout.errorbag_record_stat_group_item, questionCategories) {

	override fun convert(holder: BaseViewHolder, questionCategory: QuestionCategory) {
		holder.itemView.apply {
			findViewById<TextView>(R.id.errorbag_stat_group_item_name).apply {
				text = questionCategory.name
			}

			findViewById<TextView>(R.id.errorbag_stat_group_item_count).apply {
				text = questionCategory.errorbagQuestionsCount.toString()
			}

			findViewById<View>(R.id.divider_view).apply {
				// Both branches set visibility because rows are recycled; with three categories,
				// only the third row hides its divider.
				if (questionCategory == data.last()) {
					visibility = View.GONE
				} else {
					visibility = View.VISIBLE
				}
			}
		}
	}
}
