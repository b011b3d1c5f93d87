/*
 * Binds courseware rows with the name, a marker for trial courseware, a done marker and a divider.
 * The done marker appears when statMapping has an entry for the courseware id. The divider is
 * hidden on the row whose item equals the last item in the list.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress

/**
 * Only whether statMapping holds an entry for an id matters here. The map is kept by reference, so
 * changes to it appear when rows are next bound.
 */
class CoursewareAdapter(dataList: List<Courseware2>, private val statMapping: MutableMap<Long, CoursewareProgress>) :
    BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.study_courseware_item, dataList) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        with(holder.itemView) {
            val textItemNameTextView = findViewById<TextView>(R.id.courseware_unit_text_item_name)
            textItemNameTextView.text = courseware.name
            val vipImageView = findViewById<TextView>(R.id.courseware_vip)

            // Both branches set visibility because rows are recycled; without the else branch, a
            // stale marker from an earlier item would stay visible.
            if (courseware.isTrial) {
                vipImageView.visibility = View.VISIBLE
            } else {
                vipImageView.visibility = View.GONE
            }
            val statImageView = findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
            if (statMapping[courseware.id] != null) {
                statImageView.visibility = View.VISIBLE
            } else {
                statImageView.visibility = View.GONE
            }
            val dividerView = findViewById<View>(R.id.divider_view)
            // data.last() is compared using equals, so the divider is hidden for whichever row
            // equals the final item.
            if (data.last() == courseware) {
                dividerView.visibility = View.GONE
            } else {
                dividerView.visibility = View.VISIBLE
            }
        }
    }

}
