/*
 * A dialog that shows one homework's details, filled once in onCreate from the data passed to its
 * constructor. The bound views are looked up in the dialog's content, so onCreate sets that
 * content before it touches any of them. The question and score rows come from the test paper:
 * from the homework's partition when the paper has that partition, otherwise from the whole paper.
 * They are hidden when no paper is given. show() then widens the dialog's window.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.utils.DateFormats
import kotterknife.bindView

/**
 * The details of one homework: its courseware, code and textbook, the assignment's teacher and
 * deadline, the question count and total score of a test paper (or of the homework's partition),
 * and how often the student has submitted it.
 */
class HomeworkPreviewState(
    context: Context,
    private val workathonHead: WorkathonHead,
    private val homework: Courseware,
    private val homeworkPaper: HomeworkPaper?,
    private val testPaper: TestPaper?,
    private val code: String?
) : AlertDialog(context) {

    /**
     * Each view here is looked up by id on first access, so none may be read before setContentView
     * in onCreate.
     */
    val nameTextView: TextView by bindView(R.id.homework_preview_name)
    val codeTextView: TextView by bindView(R.id.homework_preview_code)
    val textbookTextView: TextView by bindView(R.id.homework_preview_textbook)
    val assignerTextView: TextView by bindView(R.id.homework_preview_assigner)
    val deadlineTextView: TextView by bindView(R.id.homework_preview_deadline)
    val questionCountLayout: LinearLayout by bindView(R.id.homework_preview_question_count_layout)
    val questionCountTextView: TextView by bindView(R.id.homework_preview_question_count)
    val totalScoreLayout: LinearLayout by bindView(R.id.homework_preview_total_score_layout)
    val totalScoreTextView: TextView by bindView(R.id.homework_preview_total_score)
    val submissionCountTextView: TextView by bindView(R.id.homework_preview_submission_count)
    val dismissButton: Button by bindView(R.id.homework_preview_dismiss)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_homework_preview)
        // Dismissing is the dialog's only action.
        dismissButton.setOnClickListener { dismiss() }

        // Null parts are dropped, so "Unit 1" with no partition stays "Unit 1", and with partition
        // "A" it reads "Unit 1 - A".
        nameTextView.text = listOfNotNull(homework.coursewareName, homework.partitionName).joinToString(" - ")
        codeTextView.text = code ?: ""
        textbookTextView.text = "${homework.textbookName} ${homework.schoolbook.fullname}"
        assignerTextView.text = workathonHead.assignerName
        deadlineTextView.text = DateFormats.formatDate(workathonHead.deadlineAt, DateFormats.minutePattern)
        // With no paper yet the count reads 0.
        submissionCountTextView.text = "${homeworkPaper?.submissionCount ?: 0}"

        // Without a test paper, both rows are hidden; the repeat-text screen always passes null
        // here.
        if (testPaper == null) {
            questionCountLayout.visibility = View.GONE
            totalScoreLayout.visibility = View.GONE
        } else {
            // A homework of one partition shows that partition's counts.
            val partition = testPaper.partitions.find { it.id == homework.testPaperPartitionId }
            // The whole paper's count is used when the homework has no partition id, or when no
            // partition matches it.
            questionCountTextView.text = "${partition?.questionsCount ?: testPaper.questionsCount}"
            // A partition total of 10.50 shows as "10.5", and 100.00 as "100" (toPlainString
            // avoids "1E+2"); otherwise the paper's own total is used, and then an empty text.
            totalScoreTextView.text = partition?.totalScore?.stripTrailingZeros()?.toPlainString() ?: testPaper.totalScore ?: ""
        }
    }

    override fun show() {
        super.show()
        // The size is set once the window is shown: full screen width, and as tall as the content.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
