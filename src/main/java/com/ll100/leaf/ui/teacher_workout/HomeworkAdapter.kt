package com.ll100.leaf.ui.teacher_workout

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkStats

/**
 * The homeworks of one workathon card: name, type, how many students finished and, when the card
 * list is filtered to work waiting for grading, how many papers are still unconfirmed.
 */
class HomeworkAdapter(
    homeworks: List<Courseware>,
    private val statsMapping: Map<Long, HomeworkStats>,
    private val filter: String?
) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.item_teacher_homework, homeworks) {

    override fun convert(helper: BaseViewHolder, item: Courseware) {
        val title = listOfNotNull(item.coursewareName, item.partitionName).joinToString(" - ")
        helper.setText(R.id.homework_item_title, title)
        helper.setText(R.id.homework_item_type, item.typeName())

        // A homework without stats has no finished paper yet.
        val stats = statsMapping[item.id]
        val finished = stats?.finishedHomeworkPapersCount ?: 0
        helper.setText(R.id.homework_item_finished, "已完成 $finished / ${item.homeworkPapersCount}")

        val unconfirmed = finished - (stats?.confirmedHomeworkPapersCount ?: 0)
        val unconfirmedView = helper.itemView.findViewById<View>(R.id.homework_item_unconfirmed)
        if (filter == "unconfirmed" && unconfirmed > 0) {
            helper.setText(R.id.homework_item_unconfirmed, "待批阅 $unconfirmed")
            unconfirmedView.visibility = View.VISIBLE
        } else {
            unconfirmedView.visibility = View.GONE
        }
    }
}
