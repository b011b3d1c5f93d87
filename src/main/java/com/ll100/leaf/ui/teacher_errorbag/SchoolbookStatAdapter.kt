/*
 * Lists schoolbooks with their question counts, marking the selected one and dividing rows with
 * lines.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.TextView

import com.ll100.bang_speak.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SchoolbookCount
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SchoolbookStatAdapter(statBySchoolbooks: MutableList<SchoolbookCount>, private val selectedSchoolbook: Schoolbook) :
    BaseQuickAdapter<SchoolbookCount, BaseViewHolder>(R.layout.item_stat_by_schoolbook, statBySchoolbooks) {
    override fun convert(holder: BaseViewHolder, item: SchoolbookCount) {
        var layoutView = holder.itemView
        val schoolbookName = layoutView.findViewById<TextView>(R.id.broadcast_item_category_text)
        val schoolbookCount = layoutView.findViewById<TextView>(R.id.broadcast_item_title)

        schoolbookName.text = item.schoolbook.fullname
        schoolbookCount.text = item.count.toString() + " 题"

        val schoolbookCheck = layoutView.findViewById<TextView>(R.id.schoolbook_check_image_button)
        // Matched by id, so the check shows even when the selected Schoolbook is a different
        // object with the same id.
        if (item.schoolbook.id == selectedSchoolbook.id) {
            schoolbookCheck.visibility = View.VISIBLE
        } else schoolbookCheck.visibility = View.GONE

        // The last item in the list has no divider
        val dividerView = layoutView.findViewById<View>(R.id.divider_view)
        // Matching on id hides the divider on the last row and also on any other row whose
        // schoolbook id equals it; convert is called only for existing items, so the list is never
        // empty here.
        if (item.schoolbook.id == data.map { it.schoolbook }.last().id) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
