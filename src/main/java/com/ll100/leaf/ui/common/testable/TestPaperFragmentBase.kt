/*
 * Acts as the paper's last page inside HomeworkAnswerActivity. setupViews runs the subclass hooks
 * and then wires the submit button to submitAnswers. The owner supplies pages and partitions
 * through setPages and setPartitions, and onShow recounts the answered questions from the
 * activity's answer store each time the page is shown. Many members are other names that forward
 * to the activity. On success the flow ends in onAnswerSheetSaved, which returns the sheet and the
 * time spent to the caller and finishes the activity.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperPartition
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import kotterknife.bindView

/**
 * The last page of a paper: how many questions have an answer, and the button that submits them.
 * Subclasses read their paper from the intent (initData) and send the answers (submitAnswers).
 */
@ActivityLayout(R.layout.fragment_testable_preview)
abstract class TestPaperFragmentBase : BaseFragment() {
    val submitButton: MaterialButton by bindView(R.id.testable_preview_submit_button)
    val messageTextView: TextView by bindView(R.id.testable_preview_message)
    /**
     * Stays empty until setPages is called; onShow before that reports zero questions.
     */
    private var pages: List<PaperPage> = listOf()
    private var partitions: List<TestPaperPartition> = listOf()

    /**
     * requireActivity throws when the fragment is detached, and the cast throws under any other
     * activity type.
     */
    val parentActivity: HomeworkAnswerActivity
        get() = requireActivity() as HomeworkAnswerActivity

    /**
     * Seconds spent on the paper so far.
     */
    val spentTime: Long
        get() = parentActivity.spentTime ?: 0

    abstract fun submitAnswers()

    /**
     * Reads the paper from the intent; subclasses override one of these three, which run in turn.
     */
    open fun initData() {
    }

    open fun loadTestPaperFromIntent() {
    }

    open fun setup() {
    }

    open fun onPageSelected(page: Int) {
    }

    override fun setupViews() {
        super.setupViews()
        initData()
        loadTestPaperFromIntent()
        setup()
        submitButton.setOnClickListener { submitAnswers() }
    }

    override fun onShow() {
        super.onShow()
        val store = parentActivity.paperPageData
        // Only QuestionsPage pages contribute questions; suite and text pages add none.
        val questions = pages.filterIsInstance<QuestionsPage>().flatMap { it.questions }
        // A question counts once if any of its inputs has non-blank text or an attachment in the
        // store. For example, three inputs with a single recorded attachment still make one
        // answered question.
        val answered = questions.count { question ->
            question.inputs.any { input -> store.create(input.id)?.let { !it.answerText.isNullOrBlank() || it.attachments.isNotEmpty() } == true }
        }
        // With partitions, their names joined by "、" form a first line ending in a newline;
        // without them the message starts straight at the count.
        val parts = if (partitions.isEmpty()) "" else partitions.joinToString("、", postfix = "\n") { it.name }
        messageTextView.text = "${parts}共 ${questions.size} 题, 已作答 $answered 题, 请提交答案"
    }

    // The names the submit pages call these by.
    val hostActivity get() = parentActivity
    val pageActivity get() = parentActivity
    val baseActivity get() = parentActivity
    fun hostActivity() = parentActivity
    fun submitButton() = submitButton
    fun getActionButton() = submitButton
    fun showProgress(message: String) = parentActivity.showProgress(message)
    fun showLoading(message: String) = parentActivity.showProgress(message)
    fun setBusyText(message: String) = parentActivity.showProgress(message)
    fun answerStore() = parentActivity.paperPageData
    val answerRecorder get() = parentActivity.paperPageData
    val answerHolder get() = parentActivity.paperPageData
    val schoolbook get() = parentActivity.getSchoolbook()
    fun elapsedTime() = spentTime
    fun <T> request(request: JsonRequest<out T>) = parentActivity.executeRequest(request)
    fun <T> executeRequest(request: JsonRequest<out T>) = parentActivity.executeRequest(request)
    fun <T> submitPaperResult(request: JsonRequest<out T>) = parentActivity.executeRequest(request)
    fun handleSubmitAnswersFailure(error: Throwable) = handleError(error)
    fun setupPages(pages: List<PaperPage>) = setPages(pages)

    fun setPages(pages: List<PaperPage>) {
        this.pages = pages
    }

    fun setPartitions(partitions: List<TestPaperPartition>) {
        this.partitions = partitions
    }

    fun handleError(error: Throwable) {
        // The current dialog is dismissed first, so the error alert is not left beneath it.
        parentActivity.dismissCurrentDialog()
        parentActivity.alertError(error)
    }

    /**
     * Hands the submitted answer sheet and the time spent back to the screen that opened the paper.
     */
    open fun handlePaperResultSuccess(answerSheet: StudentHomework, isNewly: Boolean) {
        // Subclasses can override either step; by default a success goes straight to
        // onAnswerSheetSaved.
        onAnswerSheetSaved(answerSheet, isNewly)
    }

    open fun onAnswerSheetSaved(answerSheet: StudentHomework, isHomework: Boolean) {
        parentActivity.dismissCurrentDialog()
        parentActivity.setFinished(true)
        val intent = Intent()
        intent.putExtra("answerSheet", answerSheet)
        // spentTime is read at this moment, and it is 0 when the activity reports no time.
        intent.putExtra("spentTime", spentTime)
        // The result code comes from TestPaperActivity, so the opening screen can tell a submitted
        // paper from other results.
        parentActivity.setResult(TestPaperActivity.answerSheetResultCode, intent)
        parentActivity.finish()
    }
}
