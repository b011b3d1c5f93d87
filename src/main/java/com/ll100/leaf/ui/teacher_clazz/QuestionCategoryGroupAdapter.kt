/*
 * Shows one card per category group, with the group title above a nested vertical list of its
 * categories. Each bind gives the nested RecyclerView a new LinearLayoutManager and a new
 * QuestionCategoryAdapter. A recycled card therefore shows only the current group's categories and
 * nothing left from the group it held before.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.CategoryGroup

class QuestionCategoryGroupAdapter(questionCategoryGroups: ArrayList<CategoryGroup>, private val context: Context) : BaseQuickAdapter<CategoryGroup, BaseViewHolder>(R.layout.errorbag_recycle_item, questionCategoryGroups) {

	override fun convert(holder: BaseViewHolder, categoryGroup: CategoryGroup) {
		holder.itemView.apply {

			findViewById<RecyclerView>(R.id.errorbag_stat_group_list).also {
				// Uses the context passed to this adapter, because the nested list needs a layout
				// manager before it can lay out rows.
				it.layoutManager = LinearLayoutManager(this@QuestionCategoryGroupAdapter.context)
				it.adapter = QuestionCategoryAdapter(categoryGroup.categories)
			}

			findViewById<TextView>(R.id.errorbag_stat_group_title).apply {
				text = categoryGroup.group
			}

		}
	}
}
