package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2

/**
 * Rows of a unit's (or grouping's) coursewares for lesson preparation: the name with "[VIP]" for
 * VIP coursewares, the speaking icon for repeat and speech texts, and "已布置" when the class
 * already has homework from the courseware.
 */
class StudyTestCoursewareListAdapter(
    coursewares: List<Courseware2>,
    private val publishedHomeworkMapping: Map<Long, List<Courseware>>,
    private val userBaseActivity: BaseActivity3
) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.item_study_courseware, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        val itemView = holder.itemView
        val vipSuffix = if ("vip" in courseware.teacherBadges) " [VIP]" else ""
        itemView.findViewById<TextView>(R.id.courseware_unit_text_item_name).text = (courseware.partitionName ?: courseware.name) + vipSuffix

        val speakable = courseware.isRepeatText || courseware.isSpeechText
        itemView.findViewById<ImageView>(R.id.courseware_unit_text_item_icon).visibility = if (speakable) View.VISIBLE else View.GONE

        val published = !publishedHomeworkMapping[courseware.id].isNullOrEmpty()
        itemView.findViewById<View>(R.id.courseware_unit_text_item_have_done).visibility = if (published) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.item_have_done_text).text = "已布置"

        itemView.findViewById<View>(R.id.divider_view).visibility = if (courseware == data.last()) View.GONE else View.VISIBLE
    }
}
