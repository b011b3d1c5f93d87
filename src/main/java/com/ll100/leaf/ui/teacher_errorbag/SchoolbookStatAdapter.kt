package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.TextView

import com.ll100.bang_speak.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SchoolbookCount

/**
 * Lists schoolbooks with their counts. The selected schoolbook is matched by id, so an equal copy
 * still shows as checked.
 */
class SchoolbookStatAdapter(statBySchoolbooks: MutableList<SchoolbookCount>, private val selectedSchoolbook: Schoolbook) :
    g.d.a.c.a.c<SchoolbookCount, g.d.a.c.a.e_2>(R.layout.item_stat_by_schoolbook, statBySchoolbooks) {
    override fun o(holder: g.d.a.c.a.e_2, item: SchoolbookCount) {
        var layoutView = holder.itemView
        val schoolbookName = layoutView.findViewById<TextView>(R.id.broadcast_item_category_text)
        val schoolbookCount = layoutView.findViewById<TextView>(R.id.broadcast_item_title)

        schoolbookName.text = item.schoolbook.fullname
        // A count of 12 shows as "12 题".
        schoolbookCount.text = item.count.toString() + " 题"

        val schoolbookCheck = layoutView.findViewById<TextView>(R.id.schoolbook_check_image_button)
        if (item.schoolbook.id == selectedSchoolbook.id) {
            schoolbookCheck.visibility = View.VISIBLE
        } else schoolbookCheck.visibility = View.GONE

        // The last item in the list has no divider
        val dividerView = layoutView.findViewById<View>(R.id.divider_view)
        // Compared by schoolbook id, so any entry sharing the last entry's id also hides its
        // divider.
        if (item.schoolbook.id == u().map { it.schoolbook }.last().id) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
