/*
 * Shows a teacher one question from a homework and sorts the students' answer sheets for it into
 * three lists. loadData reads the courseware, entry, paper, interpretation, suite, student map and
 * answer sheets from the bucket and intent, then sorts the sheets through splitAnswerSheets. Once
 * formulas are prepared, renderQuestion draws the question. Tapping a student opens
 * QuestionReviseActivity. When that screen returns, onActivityResult swaps the revised sheet into
 * answerSheets and sorts the lists again.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.AnswerSheetBundle
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Playlist
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.testable.ChoiceListView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.MediaView
import com.ll100.leaf.ui.common.testable.PageAudioView
import com.ll100.leaf.ui.common.testable.PaperContext
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.QuestionContentView
import com.ll100.leaf.ui.common.testable.QuestionState
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.common.testable.TextAreaView
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import com.ll100.common.layout.ActivityLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import kotterknife.bindView

@ActivityLayout(R.layout.activity_workathoners_question_state)
class WorkathonersQuestionStateActivity : BaseActivity3() {
    /**
     * Set in loadData before any rendering; every lateinit field below must be assigned there
     * before renderQuestion or splitAnswerSheets reads it.
     */
    lateinit var homework: Courseware
    lateinit var questionEntry: TestPaperEntry
    lateinit var testPaperInfo: TestPaperInfo
    lateinit var interpretation: Interpretation
    /**
     * Optional group that the question belongs to; it is read from the intent rather than the
     * bucket and may stay null.
     */
    var questionSuite: Suite? = null
        private set

    lateinit var question: Question
    lateinit var paperContext: PaperContext
    /**
     * Full sheet list; splitAnswerSheets rebuilds the three lists below from it each time it runs.
     */
    private var answerSheets: List<StudentHomework> = ArrayList()
    private var checkedSheets = mutableListOf<StudentHomework>()
    private var uncheckedSheets = mutableListOf<StudentHomework>()
    private var processingSheets = mutableListOf<StudentHomework>()

    val checkedLayout: LinearLayout by bindView(R.id.workathoner_homework_checked_layout)
    val checkedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_checked)
    val uncheckedLayout: LinearLayout by bindView(R.id.workathoner_homework_unchecked_layout)
    val uncheckedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_unchecked)
    val processingLayout: LinearLayout by bindView(R.id.workathoner_homework_processing_layout)
    val processingRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_processing)

    /**
     * Maps student id to Student; splitAnswerSheets looks up each list's students by the sheets'
     * studentId values.
     */
    private var studentMapping: MutableMap<Long, Student> = HashMap()
    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val audioPlayerView: PageAudioView by bindView(R.id.audio)

    /**
     * Packs every context object as a named extra, including a possibly null suite. The revised
     * sheet comes back through onActivityResult.
     */
    private fun openQuestionRevise(answerSheet: StudentHomework, student: Student) {
        val answerSheetPair = Pair("answerSheet", answerSheet)
        val studentPair = Pair("student", student)
        val interpretationPair = Pair("interpretation", interpretation)
        val questionEntryPair = Pair("questionEntry", questionEntry)
        val questionSuitePair = Pair("questionSuite", questionSuite)
        val testPaperInfoPair = Pair("testPaperInfo", testPaperInfo)
        val homeworkPair = Pair("homework", homework)
        startActivityForResult<QuestionReviseActivity>(REQUEST_CODE_REVISE, answerSheetPair, studentPair, interpretationPair, questionEntryPair, questionSuitePair, testPaperInfoPair, homeworkPair)
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("作业详情")
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

        audioPlayerView.env = RenderEnv(this, store)

        // The question must exist in the paper. A missing or unknown questionId is looked up as
        // -1, and the !! then throws.
        homework = bucket.get("homework") as Courseware
        questionEntry = bucket.get("questionEntry") as TestPaperEntry
        questionSuite = intent.getSerializableExtra("questionSuite") as Suite?
        testPaperInfo = bucket.get("testPaperInfo") as TestPaperInfo
        interpretation = bucket.get("interpretation") as Interpretation
        studentMapping = intent.getSerializableExtra("studentMapping") as MutableMap<Long, Student>
        answerSheets = (bucket.get("answerSheetList") as AnswerSheetBundle).answerSheets
        paperContext = PaperContext.create(testPaperInfo, this)
        question = paperContext.questions.find(questionEntry.questionId ?: -1)!!
        // Sheets are sorted before the formulas load, so the student lists appear while the
        // question is still pending.
        splitAnswerSheets()

        showProgress("加载中，请稍后....")
        // doFinally closes the progress dialog and renders whether formula preparation succeeds or
        // fails; failure only adds an alert.
        store.prepareFormulas(listOfNotNull(questionEntry, testPaperInfo, interpretation, questionSuite), bridge)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action {
                dismissCurrentDialog()
                renderQuestion()
            }).subscribe(Consumer { }, Consumer {
                alertDialog("公式处理失败")
            })
    }

    /**
     * Draws one of three layouts depending on the entry. A question entry gets optional suite
     * media, an audio bar, the question, choices or a text area, and the explanation. A suite
     * entry gets the suite's formatted content. Any other entry gets its own formatted content.
     */
    private fun renderQuestion() {
        interpretation.build()


        // Posted so that the layout has been measured first. The text width is the measured width
        // minus 20dp; for example, 1080px at 3x density gives 1080 - 60 = 1020px.
        contentLayout.post {
            val contentWidth = contentLayout.measuredWidth - dip(20)

            val basicProps = TextProps(17f, 17f, contentWidth, -1L, ContextCompat.getColor(this, R.color.text_primary_color))
            if (questionEntry.isQuestion) {
                val questionNo = questionEntry.questionNo
                val questionContainerView = QuestionContainerView(RenderEnv(this, store), null)
                // The question is shown read-only, with active set so that the container draws it
                // as the current question.
                val props = QuestionProps(17f, 17f, contentWidth, question, questionNo, questionEntry.id, ContextCompat.getColor(this, R.color.text_primary_color), true, true)
                props.active = true
                // Suite media is added above the question unless the suite is marked hidden. Its
                // title is left-aligned and a divider is shown.
                if (questionSuite != null && !questionSuite!!.hide) {
                    val mediaView = MediaView(RenderEnv(this, store), props)
                    mediaView.bind(questionSuite!!)
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.gravity = Gravity.LEFT
                    mediaView.titleLayout.layoutParams = params
                    mediaView.dividerView.visibility = View.VISIBLE
                    contentLayout.addView(mediaView)
                }
                audioPlayerView.audioPlayer = AudioPlayer()
                // The playlist id uses the suite id, or the question id if there is no suite; a
                // question with id 42 and no suite gives "cart-42".
                val playlist = Playlist("cart-" + (questionSuite ?: question).id)
                // Only audio suites join the playlist, ahead of the question. The question itself
                // is always added.
                if (questionSuite != null && questionSuite!!.mediaType == MediaType.audio) {
                    playlist.add(questionSuite!!)
                }
                playlist.add(question)

                if (!playlist.isEmpty()) {
                    audioPlayerView.visibility = View.VISIBLE
                    audioPlayerView.onError = {
                        alertError(it)
                    }
                    audioPlayerView.playlist = playlist
                    audioPlayerView.bindControls()
                } else {
                    audioPlayerView.visibility = View.GONE
                }

                questionContainerView.bind(props, null)
                contentLayout.addView(questionContainerView)

                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    val answerListView = ChoiceListView(RenderEnv(this, store))
                    answerListView.bindProps(props)
                    contentLayout.addView(answerListView)
                }

                if (question.type == QuestionType.textarea) {
                    val textAreaView = TextAreaView(this, props)
                    textAreaView.render()
                    // Blocks touch focus so that the teacher cannot type into the answer area.
                    textAreaView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(textAreaView)
                }

                // Pairs the question with its explanation from the interpretation for the detail
                // view at the bottom.
                val qstate = QuestionState()
                qstate.explanation = interpretation.findQuestionDetail(question.id)
                qstate.question = question

                val questionContentView = QuestionContentView(RenderEnv(this, store))
                questionContentView.bind(basicProps, qstate)
                contentLayout.addView(questionContentView)
            } else if (questionEntry.type === EntryType.suite) {
                // An unknown suite id is looked up as -1; if nothing is found, an empty node list
                // is rendered.
                val quesSection = paperContext.suites.find(questionEntry.suiteId ?: -1)
                renderFormattedContent(quesSection?.formattedContent ?: arrayListOf(), basicProps)
            } else {
                renderFormattedContent(questionEntry.formattedContent, basicProps)
            }

            // Refreshes each question container after all views have been added.
            for (ix in 0 until contentLayout.childCount) {
                val childView = contentLayout.getChildAt(ix)
                if (childView is QuestionContainerView) {
                    childView.refresh()
                }
            }
        }
    }

    /**
     * Renders the nodes directly into contentLayout, which is passed as the parent.
     */
    fun renderFormattedContent(formattedContent: List<ContentNode2>, props: TextProps) {
        val contentListView = RenderListView(RenderEnv(this, store))
        contentListView.render(formattedContent, props, contentLayout, null)
    }

    /**
     * Sorts by this question's inputs only. If any input is pending, the sheet goes to
     * checkedSheets; otherwise, if any is processed, it goes to processingSheets; otherwise it
     * goes to uncheckedSheets. Inputs [processed, pending] land in checkedSheets because pending
     * is tested first. The lists are cleared first so that the method can run again after a
     * revision.
     */
    private fun splitAnswerSheets() {
        checkedSheets.clear()
        uncheckedSheets.clear()
        processingSheets.clear()
        answerSheets.forEach {
            val answerInputs = it.answerInputs.filter { answerInput -> answerInput.questionId == question.id }
            if (answerInputs.any { answerInput -> answerInput.state == AnswerState.pending }) {
                checkedSheets.add(it)
            } else if (answerInputs.any { answerInput -> answerInput.state == AnswerState.processed }) {
                processingSheets.add(it)
            } else {
                uncheckedSheets.add(it)
            }
        }

        val uncheckedStudentIds = uncheckedSheets.map { it.studentId }
        val checkedStudentIds = checkedSheets.map { it.studentId }
        val processingStudentIds = processingSheets.map { it.studentId }

        // Students come from studentMapping in the map's own order; ids without a mapping entry
        // are dropped.
        val uncheckedStudents = studentMapping.filterKeys { it in uncheckedStudentIds }.values.toList()
        val checkedStudents = studentMapping.filterKeys { it in checkedStudentIds }.values.toList()
        val processingStudents = studentMapping.filterKeys { it in processingStudentIds }.values.toList()

        // The second block runs after the first. When both lists are non-empty, uncheckedLayout
        // ends up visible and checkedLayout ends up gone.
        if (uncheckedStudents.isNotEmpty()) {
            checkedLayout.visibility = View.VISIBLE
            uncheckedLayout.visibility = View.GONE
        }

        if (checkedStudents.isNotEmpty()) {
            uncheckedLayout.visibility = View.VISIBLE
            checkedLayout.visibility = View.GONE
        }

        // 批改中，显示处理中
        if (processingSheets.isNotEmpty()) {
            processingLayout.visibility = View.VISIBLE
        }

        // checkedRecycleView lists the uncheckedSheets group, and uncheckedRecycleView below lists
        // the checkedSheets group. Each row opens the revise screen.
        checkedRecycleView.adapter = AnswerSheetAdapter(uncheckedStudents, uncheckedSheets, this, questionEntry) { answerSheet, student ->
            openQuestionRevise(answerSheet, student)
        }
        checkedRecycleView.layoutManager = LinearLayoutManager(this)
        uncheckedRecycleView.adapter = AnswerSheetAdapter(checkedStudents, checkedSheets, this, questionEntry) { answerSheet, student ->
            openQuestionRevise(answerSheet, student)
        }
        uncheckedRecycleView.layoutManager = LinearLayoutManager(this)
        processingRecycleView.adapter = AnswerSheetAdapter(processingStudents, processingSheets, this, questionEntry) { answerSheet, student ->
            openQuestionRevise(answerSheet, student)
        }
        processingRecycleView.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Audio is paused only while the bar is visible; renderQuestion gives it a player only for
     * question entries.
     */
    override fun onPause() {
        if (audioPlayerView.visibility == View.VISIBLE) {
            audioPlayerView.audioPlayer.pause()
        }
        super.onPause()
    }

    /**
     * Releases the player under the same visibility condition as onPause.
     */
    override fun onDestroy() {
        if (audioPlayerView.visibility == View.VISIBLE) {
            audioPlayerView.reset()
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only when the returned result code equals REQUEST_CODE_REVISE. The returned sheet
        // replaces the sheet with the same id, and the lists are rebuilt.
        if (resultCode == REQUEST_CODE_REVISE) {
            val answerSheet: StudentHomework = data?.getSerializableExtra("answerSheet") as StudentHomework
            val existing = answerSheets.firstOrNull { it.id == answerSheet.id }
            (answerSheets as MutableList)[answerSheets.indexOf(existing)] = answerSheet
            splitAnswerSheets()
        }
    }

    companion object {
        /**
         * Passed as the request code in openQuestionRevise and compared against resultCode in
         * onActivityResult.
         */
        val REQUEST_CODE_REVISE = 110
    }
}
