/*
 * Binds each chosen courseware selection to a list row. A row can show an optional 1-based
 * position, a title with the textbook name in parentheses before the courseware name, a partition
 * subtitle, and a VIP marker. The adapter keeps its own reference to the list it was given, so it
 * can find a row's position by uniqId.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.CoursewareSelection
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoursewareChooseAdapter(private val chosenCoursewares: List<CoursewareSelection>, private val showSequence: Boolean = false) : BaseQuickAdapter<CoursewareSelection, BaseViewHolder>(R.layout.teacher_publsih_courseware_item, chosenCoursewares) {

  override fun convert(helper: BaseViewHolder, choseCourseware: CoursewareSelection) {
    val view = helper.itemView

    if (showSequence) {
      val sequenceTextView = view.findViewById<TextView>(R.id.teacher_publish_courseware_item_sequence)
      sequenceTextView.visibility = View.VISIBLE
      // The position comes from the first entry with the same uniqId, so for the third entry the
      // index is 2 and the label reads "3.".
      val index = chosenCoursewares.indexOfFirst { c -> c.uniqId() == choseCourseware.uniqId() }
      sequenceTextView.text = "${index + 1}."
    }

    val titleTextView = view.findViewById<TextView>(R.id.teacher_publish_courseware_item_title)
    val title = "(${choseCourseware.courseware.textbookName})" + choseCourseware.courseware.name
    titleTextView.text = title

    val subTitleTextView = view.findViewById<TextView>(R.id.teacher_publish_courseware_item_secondary)
    // Made visible first, because a recycled row may have had it hidden by an earlier bind.
    subTitleTextView.visibility = View.VISIBLE
    if (choseCourseware.partition != null) {
      subTitleTextView.text = choseCourseware.partition!!.name
    } else if (choseCourseware.courseware.partitionName != null) {
      subTitleTextView.text = choseCourseware.courseware.partitionName
    } else {
      subTitleTextView.visibility = View.GONE
    }

    val coursewareTextView = view.findViewById<TextView>(R.id.courseware_vip)
    if (choseCourseware.courseware.teacherBadges.contains("vip")) {
      coursewareTextView.visibility = View.VISIBLE
    } else {
      coursewareTextView.visibility = View.GONE
    }
  }
}
