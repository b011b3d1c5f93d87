package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView

/**
 * The 摘要 tab of HomeworkMainActivity: what was assigned to whom, how many finished, the average
 * accuracy, what still waits for grading and who has not finished. It reads the host's data each
 * time it is shown, so a reload of the host shows here too.
 */
@ActivityLayout(R.layout.fragment_homework_summary)
class HomeworkSummaryFragment : BaseFragment() {

    val coursewareTextView: TextView by bindView(R.id.summary_courseware_text)
    val targetTextView: TextView by bindView(R.id.summary_target_text)
    val remarkTextView: TextView by bindView(R.id.summary_remark_text)
    val finishedTextView: TextView by bindView(R.id.summary_finished_text)
    val averageTextView: TextView by bindView(R.id.summary_average_text)
    val pendingTextView: TextView by bindView(R.id.summary_pending_text)
    val overdueTextView: TextView by bindView(R.id.summary_overdue_text)
    val unfinishedTextView: TextView by bindView(R.id.summary_unfinished_text)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)

    /**
     * The host must be HomeworkMainActivity, which holds the loaded homework data.
     */
    private val host: HomeworkMainActivity
        get() = activity as HomeworkMainActivity

    override fun setupViews() {
        super.setupViews()
        // Pull-to-refresh only at the top of the page, as on the other tabs.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            host.swipeRefreshLayout.isEnabled = scrollY == 0
            dividerView.visibility = if (scrollY > 0) View.VISIBLE else View.GONE
        })
    }

    override fun onShow() {
        super.onShow()
        render()
    }

    fun render() {
        val homework = host.homework
        val workathon = host.workathon
        coursewareTextView.text = "${homework.typeName()}: ${homework.coursewareName}"
        targetTextView.text = listOf(workathon.clazz.fullname, workathon.subjectName, workathon.stageText).joinToString(" · ")

        val remark = workathon.remark
        if (remark.isNullOrEmpty()) {
            remarkTextView.visibility = View.GONE
        } else {
            remarkTextView.visibility = View.VISIBLE
            remarkTextView.text = "备注: $remark"
        }

        val papers = host.homeworkPapers
        val finishedPapers = papers.filter { it.isFinished }
        finishedTextView.text = "已完成\n${finishedPapers.size} / ${papers.size}"

        // Papers without an accuracy (not yet graded) are left out of the average.
        val accuracies = finishedPapers.mapNotNull { it.accuracy?.toDouble() }
        averageTextView.text = if (accuracies.isEmpty() || !homework.isAllowClazzPublishedScore) {
            "平均正确率\n-"
        } else {
            "平均正确率\n" + "%.1f".format(accuracies.average()) + "%"
        }
        pendingTextView.text = "待批阅\n${finishedPapers.count { !it.isConfirmed }}"
        overdueTextView.text = "逾期提交 ${finishedPapers.count { it.overdue }} 人"

        val unfinishedNames = host.homeworkPaperInfos
            .filter { !it.homeworkPaper.isFinished }
            .map { it.student.name }
        unfinishedTextView.text = if (unfinishedNames.isEmpty()) "全部学生都已完成" else unfinishedNames.joinToString("、")
    }

    companion object {
        fun newInstance(): HomeworkSummaryFragment {
            return HomeworkSummaryFragment()
        }
    }
}
