package com.ll100.leaf.ui.teacher_workout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Textbook

/**
 * Textbooks of one group in PublishSchoolbookFragment, each with how many of its coursewares are
 * already chosen. choseCoursewares is the fragment's own list, updated in place.
 */
class UnitAdapter(textbooks: List<Textbook>, private val choseCoursewares: List<CoursewareSelection>)
    : BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.item_publish_textbook, textbooks) {

    override fun convert(helper: BaseViewHolder, item: Textbook) {
        helper.setText(R.id.publish_textbook_name, item.name)
        helper.setText(R.id.publish_textbook_description, item.description)
        val count = choseCoursewares.count { it.textbookId == item.id }
        helper.setText(R.id.publish_textbook_selected, if (count > 0) "已选 $count" else "")
    }
}
