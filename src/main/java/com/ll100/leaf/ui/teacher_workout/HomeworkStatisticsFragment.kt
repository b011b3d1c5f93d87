/*
 * Lists grading statistics per question for the test paper held by HomeworkMainActivity, and opens
 * a detail screen for a tapped question. render reads the host's testPaperInfo and answerSheets
 * each time the tab is shown and builds a fresh QuestionStatAdapter, whose convert recounts the
 * sheets on every row bind. The scroll listener enables the host's pull-to-refresh only while the
 * list is at its top. A tap packs the host's data into a bucket and intent extras for
 * WorkathonersQuestionStateActivity.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.AnswerSheetBundle
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * The 统计 tab of a test-paper homework: per question, how many submitted sheets answered it
 * correctly and how many still wait for grading. A row opens WorkathonersQuestionStateActivity for
 * that question.
 */
@ActivityLayout(R.layout.fragment_homework_statistics)
class HomeworkStatisticsFragment : BaseFragment() {

    val recyclerView: RecyclerView by bindView(R.id.statistics_recycler)
    val dividerView: View by bindView(R.id.divider_view)

    private val host: HomeworkMainActivity
        get() = activity as HomeworkMainActivity

    override fun setupViews() {
        super.setupViews()
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true once the list has moved down from its top. Only
                // then is the divider shown and the host's refresh disabled, so a downward drag
                // scrolls the list instead of reloading.
                val canScrollUp = recyclerView.canScrollVertically(-1)
                host.swipeRefreshLayout.isEnabled = !canScrollUp
                dividerView.visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    override fun onShow() {
        super.onShow()
        render()
    }

    fun render() {
        // Draws nothing while the host has no test paper yet; the next onShow calls render again.
        val testPaperInfo = host.testPaperInfo ?: return
        // Only question entries with a questionId become rows. The click handler indexes this same
        // list, so its positions line up with the adapter's items.
        val questionEntries = testPaperInfo.testPaperEntries.filter { it.type == EntryType.question && it.questionId != null }
        val adapter = QuestionStatAdapter(questionEntries, host.answerSheets)
        adapter.setOnItemClickListener { _, _, position ->
            openQuestionState(questionEntries[position])
        }
        recyclerView.adapter = adapter
    }

    /**
     * The large values travel in a bucket; the suite and the students go as extras, as
     * WorkathonersQuestionStateActivity reads them.
     */
    private fun openQuestionState(entry: TestPaperEntry) {
        val testPaperInfo = host.testPaperInfo ?: return
        // A question missing from the repo opens nothing.
        val question = testPaperInfo.buildQuestionRepo().find(entry.questionId) ?: return
        val suite = testPaperInfo.buildSuiteRepo().find(question.suiteId)

        val bucket = userBaseActivity.bucketManager.create()
        bucket.put("homework", host.homework)
        bucket.put("questionEntry", entry)
        bucket.put("testPaperInfo", testPaperInfo)
        bucket.put("interpretation", host.interpretation)
        // The sheet list and, below, the student map are passed as shallow copies, so later
        // changes to the host's collections don't reach what was sent.
        bucket.put("answerSheetList", AnswerSheetBundle(ArrayList(host.answerSheets)))
        startActivity(userBaseActivity.intentFor<WorkathonersQuestionStateActivity>(
            *bucket.toPairs(),
            "questionSuite" to suite,
            "studentMapping" to HashMap(host.studentMapping)
        ))
    }

    /**
     * One row per question entry. A sheet counts for a question once it has an input for it; it is
     * pending while any of those inputs is, and correct when all of them are.
     */
    class QuestionStatAdapter(entries: List<TestPaperEntry>, private val answerSheets: List<StudentHomework>)
        : BaseQuickAdapter<TestPaperEntry, BaseViewHolder>(R.layout.item_homework_question_stat, entries) {

        override fun convert(helper: BaseViewHolder, item: TestPaperEntry) {
            // Sheets with no input for this question are dropped, so they count as neither
            // answered nor pending.
            val inputsBySheet = answerSheets
                .map { sheet -> sheet.answerInputs.filter { it.questionId == item.questionId } }
                .filter { it.isNotEmpty() }
            val pendingCount = inputsBySheet.count { inputs -> inputs.any { it.state == AnswerState.pending } }
            val correctCount = inputsBySheet.count { inputs -> inputs.all { it.state == AnswerState.correct } }
            // A sheet is graded when none of its inputs is pending. A correct sheet has no pending
            // input, so correct sheets are always among the graded ones, while a graded sheet with
            // one wrong input is graded but not correct.
            val gradedCount = inputsBySheet.size - pendingCount

            helper.setText(R.id.question_stat_title, "第 ${item.questionNo ?: "-"} 题")
            // Example: 12 correct of 16 graded sheets show 75%.
            val rate = if (gradedCount == 0) 0 else correctCount * 100 / gradedCount
            helper.setText(R.id.question_stat_rate, if (gradedCount == 0) "-" else "正确率 $rate%")
            helper.itemView.findViewById<ProgressBar>(R.id.question_stat_progress).progress = rate
            helper.setText(R.id.question_stat_detail, "作答 ${inputsBySheet.size} 人, 正确 $correctCount 人, 待批改 $pendingCount 人")
        }
    }

    companion object {
        fun newInstance(): HomeworkStatisticsFragment {
            return HomeworkStatisticsFragment()
        }
    }
}
