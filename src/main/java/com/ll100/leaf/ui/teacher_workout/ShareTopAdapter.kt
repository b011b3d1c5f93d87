/*
 * Binds homework papers to ranked rows. Each row shows the student name from studentMapping, the
 * accuracy as a one-decimal percentage when a score exists, an overdue label, and a divider. Every
 * paper's studentId must be a key in studentMapping, because the lookup is forced non-null and
 * throws otherwise.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Student
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ShareTopAdapter(homeworkPapers: List<HomeworkPaper>, totalScore: String, private val studentMapping: Map<Long, Student>)
  : BaseQuickAdapter<HomeworkPaper, BaseViewHolder>(R.layout.item_share_top, homeworkPapers) {

  override fun convert(helper: BaseViewHolder, homeworkPaper: HomeworkPaper) {
    val view = helper.itemView
    val studentNameText = view.findViewById<TextView>(R.id.student_name_text)
    val student = studentMapping[homeworkPaper.studentId]!!
    studentNameText.text = student.name

    val scoreView = view.findViewById<TextView>(R.id.student_score_text)
    // A null score clears the text, so a recycled row does not keep an earlier student's
    // percentage.
    if (homeworkPaper.score != null) {
      scoreView.text = String.format("%.1f", homeworkPaper.accuracy) + "%"
    } else {
      scoreView.text = ""
    }

    val overdueTextView = view.findViewById<TextView>(R.id.workathoner_item_overdue)
    if (homeworkPaper.overdue) {
      overdueTextView.visibility = View.VISIBLE
    } else {
      overdueTextView.visibility = View.GONE
    }

    val dividerView = view.findViewById<View>(R.id.divider_view)
    // Compared by equality with the last element of data.
    if (homeworkPaper == data.last()) {
      dividerView.visibility = View.GONE
    } else {
      dividerView.visibility = View.VISIBLE
    }
  }
}
