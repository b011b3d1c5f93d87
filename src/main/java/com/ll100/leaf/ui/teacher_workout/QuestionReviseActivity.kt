/*
 * Takes the sheet, student, entry, test paper info, homework and optional suite from the intent,
 * and finds the question in a repo built from the test paper info. The question's answer inputs go
 * to a HomeworkCheckAdapter, which shares the checkedAnswerInputs map. submit sends the map's
 * values. After a fully successful batch it copies scores and comments onto the sheet's own
 * inputs, posts a HomeworkChangedEvent and returns the sheet. The question text is drawn only
 * after layout, once the content width is known.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkQuestionCheck
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip

/**
 * Re-grades one student's answer to one question (from WorkathonersQuestionStateActivity): every
 * input of that question can get a new score and comment. The updated sheet goes back with result
 * WorkathonersQuestionStateActivity.REQUEST_CODE_REVISE.
 */
@ActivityLayout(R.layout.activity_question_revise)
class QuestionReviseActivity : BaseActivity3() {

    val studentNameTextView: TextView by bindView(R.id.question_revise_student_name)
    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val recyclerView: RecyclerView by bindView(R.id.check_list_view)
    val submitButton: Button by bindView(R.id.question_revise_submit_button)
    val bottomView: LinearLayout by bindView(R.id.bottom_view)

    /**
     * Updated in place after a successful submit and sent back as the result.
     */
    lateinit var answerSheet: StudentHomework
    lateinit var student: Student
    lateinit var questionEntry: TestPaperEntry
    lateinit var testPaperInfo: TestPaperInfo
    lateinit var homework: Courseware
    lateinit var question: Question
    lateinit var questionRepo: IdCollector
    /**
     * Optional; when present, its content is drawn above the question's.
     */
    var questionSuite: Suite? = null

    /**
     * Scores and comments entered so far, by answer input id.
     */
    private val checkedAnswerInputs: MutableMap<Long, AnswerInput> = HashMap()

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        updateBottomPadding(bottomView)

        // Each extra is cast with as, so a missing extra or one of another type throws here; only
        // questionSuite is cast to a nullable type and may be absent.
        answerSheet = intent.getSerializableExtra("answerSheet") as StudentHomework
        student = intent.getSerializableExtra("student") as Student
        questionEntry = intent.getSerializableExtra("questionEntry") as TestPaperEntry
        testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
        homework = intent.getSerializableExtra("homework") as Courseware
        questionSuite = intent.getSerializableExtra("questionSuite") as Suite?
        questionRepo = testPaperInfo.buildQuestionRepo()
        // The entry's questionId must be in the repo, or the !! throws while loading.
        question = questionRepo.find(questionEntry.questionId)!!

        // A null questionNo shows as "-".
        studentNameTextView.text = "${student.name} · 第 ${questionEntry.questionNo ?: "-"} 题"
        // Only this question's inputs, ordered by questionInputId, so the rows keep the order of
        // the question's inputs.
        val inputs = answerSheet.answerInputs
            .filter { it.questionId == question.id }
            .sortedBy { it.questionInputId }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerSkipLastItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The map is passed as is, not copied, so whatever goes into it is what submit sends.
        recyclerView.adapter = HomeworkCheckAdapter(inputs, questionEntry, checkedAnswerInputs, questionRepo, testPaperInfo.buildSuiteRepo())

        // measuredWidth is 0 until the first layout pass, so drawing waits for it; the width used
        // is that width less 20dp.
        contentLayout.post { renderQuestion() }
        submitButton.setOnClickListener { submit() }
    }

    private fun renderQuestion() {
        val width = contentLayout.measuredWidth - dip(20)
        val props = TextProps(17f, 17f, width, -1L, ContextCompat.getColor(this, R.color.text_primary_color))
        val env = RenderEnv(this, store)
        // Both renders append to contentLayout, so the suite comes first and the question follows
        // it.
        questionSuite?.let { RenderListView(env).render(it.formattedContent, props, contentLayout, null) }
        RenderListView(env).render(question.formattedContent, props, contentLayout, null)
    }

    private fun submit() {
        // Nothing entered: there is nothing to send.
        if (checkedAnswerInputs.isEmpty()) {
            showMessage("请先给出分数或评语")
            return
        }
        showProgress("正在提交批改")
        val check = HomeworkQuestionCheck()
        check.configurePost()
        check.setHomework(homework.id)
        check.setQuestion(question.id)
        check.setAnswerInputs(checkedAnswerInputs.values)
        // Results are observed on the main thread because the handler touches dialogs and views.
        executeRequest(check)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { batch ->
                dismissCurrentDialog()
                // If any item failed, the counts are shown and the screen stays open with the
                // sheet unchanged, so the teacher can submit again. For example, successCount 2
                // and errorsCount 1 shows "批改成功 2, 失败 1".
                if (batch.errorsCount > 0) {
                    alertDialog("批改成功 ${batch.successCount}, 失败 ${batch.errorsCount}")
                    return@Consumer
                }
                // The sheet is updated in place with what was graded, then handed back.
                answerSheet.answerInputs.forEach { input ->
                    val checked = checkedAnswerInputs[input.id] ?: return@forEach
                    checked.score?.let { input.score = it }
                    checked.comment?.let { input.comment = it }
                    // Only pending becomes processed; an input in any other state keeps it.
                    if (input.state == AnswerState.pending) {
                        input.state = AnswerState.processed
                    }
                }
                EventBus.getDefault().post(HomeworkChangedEvent())
                val data = Intent()
                data.putExtra("answerSheet", answerSheet)
                // The updated sheet goes back under the same "answerSheet" key it arrived with.
                setResult(WorkathonersQuestionStateActivity.REQUEST_CODE_REVISE, data)
                finish()
            }, Consumer { alertError(it) })
    }
}
