/*
 * Shows textbooks in grouped sections: each row of the outer list is one key of groupedTextbook,
 * in the map's iteration order, drawn as a title, a nested vertical list backed by UnitAdapter and
 * a divider. A click in any nested list is mapped back to the Textbook at that position and passed
 * to onItemClick. Every nested adapter gets the same choseCoursewares list, so all groups share
 * one selection.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Textbook
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TextbookGroupAdapter(
    private val groupedTextbook: Map<String, List<Textbook>>,
    private val choseCoursewares: ArrayList<CoursewareSelection>,
    val onItemClick: (Textbook) -> Unit
) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.teacher_publish_select_unit_group, groupedTextbook.keys.toList()) {
    override fun convert(holder: BaseViewHolder, textbook: String) {
        val groupTextbook = holder.itemView
        val groupTitleTextView = groupTextbook.findViewById<TextView>(R.id.teacher_publish_select_unit_group_title)
        groupTitleTextView.text = textbook

        val groupListView = groupTextbook.findViewById<RecyclerView>(R.id.teacher_publish_select_unit_group_list)
        // A key with no entry falls back to an empty list, so that group shows no units.
        val textbooks = groupedTextbook[textbook] ?: listOf()
        // A new nested adapter is built on each bind because a recycled row may have shown another
        // group.
        val unitAdapter = UnitAdapter(textbooks, choseCoursewares)
        groupListView.adapter = unitAdapter
        groupListView.layoutManager = LinearLayoutManager(groupTextbook.context)
        // The position indexes the same textbooks list the nested adapter was given.
        unitAdapter.setOnItemClickListener { _, _, position ->
            onItemClick(textbooks[position])
        }

        val dividerView: View = groupTextbook.findViewById(R.id.divider_view)
        // the last group has no divider below it
        if (textbook == data.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
