package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.ScoreCalculator
import kotterknife.bindView

/**
 * The header of a student's homework screen: who assigned it and until when, when the student
 * finished it and how long it took, its status or its result, and the link to its details.
 */
class HomeworkTestPaperHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_homework_test_paper_header, this)
    }

    val assignerTextView: TextView by bindView(R.id.homework_header_assigner_text)
    val deadlineTextView: TextView by bindView(R.id.homework_header_deadline_text)
    val finishedAtTextView: TextView by bindView(R.id.homework_header_finished_time)
    val spentTimeTextView: TextView by bindView(R.id.homework_header_spent_time)
    val statusTextView: TextView by bindView(R.id.homework_header_status_text)
    val resultLinearLayout: LinearLayout by bindView(R.id.homework_header_result_layout)
    val resultValueTextView: TextView by bindView(R.id.homework_header_result_value)
    val resultTagTextView: TextView by bindView(R.id.homework_header_result_tag)
    val detailShowTextView: TextView by bindView(R.id.homework_header_show_detail)

    fun bindAssignment(workathon: WorkathonHead) {
        assignerTextView.text = "布置老师: ${workathon.assignerName} (${workathon.stageText})"
        deadlineTextView.text = "截止时间: ${DateFormats.formatDate(workathon.deadlineAt, DateFormats.minutePattern)}"
    }

    fun bindWorkathon(workathon: WorkathonHead) = bindAssignment(workathon)

    /**
     * The finish time and the time spent; without a finished paper both read "尚未完成".
     */
    fun bindPaper(homeworkPaper: HomeworkPaper?) {
        val finishedAt = homeworkPaper?.finishedAt
        if (homeworkPaper == null || finishedAt == null) {
            finishedAtTextView.text = "完成时间: 尚未完成"
            spentTimeTextView.text = "所用时间: 尚未完成"
        } else {
            finishedAtTextView.text = "完成时间: ${DateFormats.formatChineseDate(finishedAt, DateFormats.minutePattern)}"
            spentTimeTextView.text = "所用时间: ${DateFormats.formatDuration(homeworkPaper.spentTime)}"
        }
    }

    fun bindHomework(homeworkPaper: HomeworkPaper?) = bindPaper(homeworkPaper)

    /**
     * A speaking homework: the paper's times, and the record's result under the courseware's
     * standard when there is a record; without one the result is hidden.
     */
    fun bindPaper(homeworkPaper: HomeworkPaper?, speakableRecord: SpeakableRecord?, standard: ScoreType) {
        bindPaper(homeworkPaper)
        if (speakableRecord == null) {
            resultLinearLayout.visibility = View.GONE
            return
        }
        statusTextView.visibility = View.GONE
        resultTagTextView.text = standard.label()
        resultValueTextView.text = ScoreCalculator.displayText(standard, ScoreCalculator.convertScore(speakableRecord.accuracy, standard))
        resultLinearLayout.visibility = View.VISIBLE
    }

    /**
     * A test paper's score out of the paper's total.
     */
    fun bindResult(answerSheet: StudentHomework, testPaper: TestPaper) {
        statusTextView.visibility = View.GONE
        resultTagTextView.text = "得分 (满分 ${testPaper.totalScore ?: answerSheet.totalScore.stripTrailingZeros().toPlainString()})"
        resultValueTextView.text = answerSheet.score.stripTrailingZeros().toPlainString()
        resultLinearLayout.visibility = View.VISIBLE
    }
}
