/*
 * Lists homework papers, one per student, showing the student's name, accuracy and time spent once
 * the paper has a score. A check icon's state comes from the students, answers and checkedAnswers
 * fields, which the caller assigns. convert reads them on every bind, so changes to them appear
 * only when rows are rebound. Each branch sets colors, icon and label visibility, so a recycled
 * row keeps nothing from its previous paper.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.utils.DateFormats
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SelectAnswerSheetAdapter constructor(homeworkPapers: MutableList<HomeworkPaper>) : BaseQuickAdapter<HomeworkPaper, BaseViewHolder>(R.layout.select_answer_sheet_item, homeworkPapers) {

    /**
     * Keyed by student id. Every paper's studentId must be present, or convert throws at the !!.
     */
    var students: Map<Long, Student> = HashMap()

    /**
     * The StudentHomework records for these papers, matched to a paper through homeworkPaperId.
     */
    var answers: ArrayList<StudentHomework> = arrayListOf()
    /**
     * Answers currently selected. Membership is tested with contains, so it relies on
     * StudentHomework equality.
     */
    var checkedAnswers: ArrayList<StudentHomework> = arrayListOf()

    override fun convert(holder: BaseViewHolder, item: HomeworkPaper) {
        val itemView = holder.itemView
        val nameTextView = itemView.findViewById<TextView>(R.id.student_name_text)
        val student = students[item.studentId]!!
        nameTextView.text = student.name
        val scoreTextView = itemView.findViewById<TextView>(R.id.student_score_text)
        val answerTimeTextView = itemView.findViewById<TextView>(R.id.student_time_text)
        // A null score blanks both texts. Otherwise accuracy gets one decimal, e.g. 87.46 shows
        // "87.5%".
        if (item.score != null) {
            scoreTextView.text = "%.1f".format(item.accuracy) + "%"
            answerTimeTextView.text = "用时: " + DateFormats.formatDuration(item.spentTime)
        } else {
            scoreTextView.text = ""
            answerTimeTextView.text = ""
        }
        // Only the first StudentHomework with a matching homeworkPaperId is used.
        val answer = answers.firstOrNull { it.homeworkPaperId == item.id }
        val checkButton = itemView.findViewById<ImageView>(R.id.check_button)
        val rejectLabel = itemView.findViewById<TextView>(R.id.reject_label)
        // Reset on every bind because only the rejected branch shows the label.
        rejectLabel.visibility = View.GONE
        // Branch order matters. A rejected paper shows as disabled and checked even if it has an
        // answer. A missing answer shows as disabled and unchecked. Otherwise the icon follows
        // checkedAnswers.
        if (item.isRejected) {
            nameTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary_color))
            scoreTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary_color))
            checkButton.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.select_check_disable))
            rejectLabel.visibility = View.VISIBLE
        } else if (answer == null) {
            nameTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary_color))
            scoreTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_secondary_color))
            checkButton.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.select_uncheck_disable))
        } else if (checkedAnswers.contains(answer)) {
            nameTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_primary_color))
            scoreTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_primary_color))
            checkButton.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.select_check))
        } else {
            nameTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_primary_color))
            scoreTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_primary_color))
            checkButton.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.select_uncheck))
        }
        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // Hides the in-row divider for the paper equal to the last element of the adapter's data.
        if (item == data.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
