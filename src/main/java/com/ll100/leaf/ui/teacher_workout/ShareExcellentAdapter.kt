/*
 * Lists homework papers with the student's name looked up by studentId, the accuracy as a
 * one-decimal percentage, and a divider between rows. studentMapping has to hold every paper's
 * studentId, since the lookup is forced non-null.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Student
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ShareExcellentAdapter(private val homeworkPapers: List<HomeworkPaper>, private val studentMapping: Map<Long, Student>)
  : BaseQuickAdapter<HomeworkPaper, BaseViewHolder>(R.layout.item_share_excellent, homeworkPapers) {

  override fun convert(helper: BaseViewHolder, homeworkPaper: HomeworkPaper) {
    val view = helper.itemView
    val studentNameText = view.findViewById<TextView>(R.id.student_name_text)
    val student = studentMapping[homeworkPaper.studentId]!!
    studentNameText.text = student.name

    val scoreView = view.findViewById<TextView>(R.id.student_score_text)
    // The percentage is written only when score is non-null; otherwise the text is cleared.
    if (homeworkPaper.score != null) {
      // The value shown is accuracy, not score; e.g. 92.46 prints as "92.5%".
      scoreView.text = String.format("%.1f", homeworkPaper.accuracy) + "%"
    } else {
      scoreView.text = ""
    }

    val dividerView = view.findViewById<View>(R.id.divider_view)
    // Only a row whose paper equals the list's last element hides its divider.
    if (homeworkPaper == data.last()) {
      dividerView.visibility = View.GONE
    } else {
      dividerView.visibility = View.VISIBLE
    }
  }
}
