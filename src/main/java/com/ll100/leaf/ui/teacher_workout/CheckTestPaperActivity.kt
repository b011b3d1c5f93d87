/*
 * Lists the questions of a homework that still wait for manual grading, based on the answer sheets
 * passed in the intent. Those sheets are the shared state from which every count on screen is
 * computed. pendingSheetsOf is the one test used to filter questions, to count students per row
 * and to choose the sheets sent to CheckQuestionActivity. When that screen returns,
 * onActivityResult marks the graded inputs processed in the local sheets and redraws. A question
 * therefore drops out once its last pending input is graded, and finish reports any change through
 * a result and an event.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.base.BaseActivity3
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult

/**
 * Manual grading of a test-paper homework: the questions that still have inputs waiting for a
 * teacher, with how many students each. A question opens CheckQuestionActivity, which grades it
 * across the students' sheets and reports back which inputs were graded.
 */
@ActivityLayout(R.layout.activity_check_test_paper)
class CheckTestPaperActivity : BaseActivity3() {

    val summaryTextView: TextView by bindView(R.id.check_paper_summary_text)
    val recyclerView: RecyclerView by bindView(R.id.check_paper_question_list)
    val emptyTextView: TextView by bindView(R.id.check_paper_empty_text)

    lateinit var homework: Courseware
    lateinit var testPaperInfo: TestPaperInfo
    /**
     * Built once from testPaperInfo in loadData and reused by openQuestion and by the row binding.
     */
    lateinit var questionRepo: IdCollector
    var interpretation: Interpretation? = null
    /**
     * Filled in loadData with a HashMap copy of the intent extra, then passed on unchanged to each
     * CheckQuestionActivity.
     */
    var studentMapping: HashMap<Long, Student> = HashMap()
    var answerSheets: List<StudentHomework> = ArrayList()

    /**
     * Set once something was graded here, so the homework screen reloads when this one closes.
     */
    private var changed = false

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        homework = intent.getSerializableExtra("homework") as Courseware
        testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
        interpretation = intent.getSerializableExtra("interpretation") as Interpretation?
        @Suppress("UNCHECKED_CAST")
        studentMapping = HashMap(intent.getSerializableExtra("studentMapping") as Map<Long, Student>)
        @Suppress("UNCHECKED_CAST")
        answerSheets = intent.getSerializableExtra("answerSheets") as List<StudentHomework>
        questionRepo = testPaperInfo.buildQuestionRepo()

        setToolbarTitle("批改 ${homework.coursewareName}")
        recyclerView.layoutManager = LinearLayoutManager(this)
        renderQuestions()
    }

    /**
     * Sheets that still have a pending input for this question.
     */
    fun pendingSheetsOf(entry: TestPaperEntry): List<StudentHomework> {
        // A sheet counts when any of its inputs for this entry's question is still pending; inputs
        // in any other state are ignored.
        return answerSheets.filter { sheet ->
            sheet.answerInputs.any { it.questionId == entry.questionId && it.state == AnswerState.pending }
        }
    }

    fun renderQuestions() {
        // Only question entries that have a questionId and at least one pending sheet are listed;
        // all other entries are skipped.
        val entries = testPaperInfo.testPaperEntries
            .filter { it.type == EntryType.question && it.questionId != null }
            .filter { pendingSheetsOf(it).isNotEmpty() }

        // Counts the sheets whose pendingQuestionsCount is above zero. For example, three sheets
        // with counts 2, 0 and 1 give 2 students.
        val studentCount = answerSheets.count { it.pendingQuestionsCount > 0 }
        summaryTextView.text = "共 ${entries.size} 题待批改, 涉及 $studentCount 名学生"
        if (entries.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyTextView.visibility = View.VISIBLE
            return
        }
        recyclerView.visibility = View.VISIBLE
        emptyTextView.visibility = View.GONE

        // A new adapter is built on every render, and the click reads from the same entries list
        // the adapter shows, so a tapped position always matches its entry.
        val adapter = PendingQuestionAdapter(entries)
        adapter.setOnItemClickListener { _, _, position ->
            openQuestion(entries[position])
        }
        recyclerView.adapter = adapter
    }

    private fun openQuestion(entry: TestPaperEntry) {
        // Tapping an entry whose question is missing from the repo does nothing.
        val question = questionRepo.find(entry.questionId) ?: return
        val suite = testPaperInfo.buildSuiteRepo().find(question.suiteId)
        // Only the sheets still pending for this question are sent, copied into an ArrayList for
        // the extra.
        startActivityForResult<CheckQuestionActivity>(
            REQUEST_CHECK_QUESTION,
            "questionEntry" to entry,
            "answerSheets" to ArrayList(pendingSheetsOf(entry)),
            "testPaperInfo" to testPaperInfo,
            "interpretation" to interpretation,
            "studentMapping" to studentMapping,
            "suite" to suite,
            "homework" to homework
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data is ignored: no state changes and no redraw.
        if (requestCode != REQUEST_CHECK_QUESTION || data == null) {
            return
        }
        when (resultCode) {
            checkedResultCode -> {
                // The ids come as a list of numbers (the question's input ids that were graded).
                val ids = (data.getSerializableExtra("checkedQuestionInputIds") as? ArrayList<*>)
                    ?.mapNotNull { (it as? Number)?.toLong() } ?: emptyList()
                // Inputs in any sheet whose questionInputId is in the returned list turn from
                // pending to processed. Ids may arrive as any Number and are widened to Long;
                // entries that are not numbers are dropped. For example, ids [5, 7] mark pending
                // inputs 5 and 7 processed on every sheet that has them.
                answerSheets.forEach { sheet ->
                    sheet.answerInputs
                        .filter { it.state == AnswerState.pending && ids.contains(it.questionInputId) }
                        .forEach { it.state = AnswerState.processed }
                }
                changed = true
            }
            uncheckedResultCode -> {
                // Left early: only the inputs still listed per sheet stay pending.
                @Suppress("UNCHECKED_CAST")
                val mapping = data.getSerializableExtra("uncheckedQuestionMapping") as? Map<Long, List<Long>> ?: return
                val questionId = data.getLongExtra("questionId", 0L)
                // Only inputs of the returned question are changed, and a sheet missing from the
                // mapping keeps all its pending inputs. For example, with mapping {9: [4]} and
                // pending inputs 3 and 4 on sheet 9, input 3 becomes processed and input 4 stays
                // pending.
                answerSheets.filter { mapping.containsKey(it.id) }.forEach { sheet ->
                    val stillPending = mapping[sheet.id] ?: emptyList()
                    sheet.answerInputs
                        .filter { it.questionId == questionId && it.state == AnswerState.pending && !stillPending.contains(it.questionInputId) }
                        .forEach { it.state = AnswerState.processed }
                }
                changed = true
            }
        }
        // Redrawing recomputes the list from the updated states, which removes questions that have
        // no pending sheet left.
        renderQuestions()
    }

    override fun finish() {
        // The result and the event are sent only after some grading. Closing without grading
        // leaves the default result, RESULT_CANCELED.
        if (changed) {
            setResult(Activity.RESULT_OK)
            EventBus.getDefault().post(HomeworkChangedEvent())
        }
        super.finish()
    }

    inner class PendingQuestionAdapter(entries: List<TestPaperEntry>)
        : BaseQuickAdapter<TestPaperEntry, BaseViewHolder>(R.layout.item_check_question, entries) {

        /**
         * The pending count is recomputed from the current sheet states each time a row is bound.
         */
        override fun convert(helper: BaseViewHolder, item: TestPaperEntry) {
            val typeText = questionRepo.find(item.questionId)?.typeText ?: ""
            helper.setText(R.id.check_question_title, "第 ${item.questionNo ?: "-"} 题 $typeText")
            helper.setText(R.id.check_question_pending, "${pendingSheetsOf(item).size} 人待批改")
        }
    }

    companion object {
        /**
         * Result codes CheckQuestionActivity returns with: graded, or left with inputs still pending.
         */
        val checkedResultCode = 102
        val uncheckedResultCode = 103
        private const val REQUEST_CHECK_QUESTION = 1
    }
}
