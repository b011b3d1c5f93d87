/*
 * Renders each schoolbook as a list row with its full name, a selection mark when it matches the
 * schoolbook passed in, and a divider on every row but the final one. The base adapter calls
 * convert once per bound row with that row's data item.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Schoolbook
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SchoolbookAdapter(schoolbooks: List<Schoolbook>, private val selectedSchoolbook: Schoolbook?) : BaseQuickAdapter<Schoolbook, BaseViewHolder>(R.layout.item_schoolbook_recycle, schoolbooks ) {
    override fun convert(holder: BaseViewHolder, schoolbook: Schoolbook) {
        val nameView = holder.itemView.findViewById<TextView>(R.id.schoolbook_name_text)
        nameView.text = schoolbook.fullname

        val selectedIcon = holder.itemView.findViewById<TextView>(R.id.schoolbook_select_icon)

        // The match is by id rather than by object, so a separately loaded copy of the selected
        // book still shows the mark. With no selection, no row shows it.
        if (selectedSchoolbook != null && selectedSchoolbook.id == schoolbook.id) {
            selectedIcon.visibility = View.VISIBLE
        } else {
            selectedIcon.visibility = View.GONE
        }

        // No divider below the last item
        val divider = holder.itemView.findViewById<View>(R.id.divider_view)
        if (schoolbook == data.last()) {
            divider.visibility = View.GONE
        } else {
            divider.visibility = View.VISIBLE
        }
    }
}
