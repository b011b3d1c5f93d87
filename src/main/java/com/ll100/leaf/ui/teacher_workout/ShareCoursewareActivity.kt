/*
 * Builds a teacher's share screen for one homework in a workathon from the workathon, homework
 * papers and student mapping passed in the launching intent. It shows summary statistics, a
 * top-three list and a selectable list of finished papers. The four inner comparators drive two
 * differently ordered sorts of the finished papers, one for each list. Tapping rows in the second
 * list toggles students in selectedStudents, and the share button sends those students with
 * homeworkId in a showcase request; the returned url opens a web view screen.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkShowcasesRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.CompositeComparator
import com.ll100.leaf.utils.DateFormats
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.activity_share_courseware)
class ShareCoursewareActivity: BaseActivity3(){

    var homeworkId = 0L
        private set
    lateinit var homework: Courseware
    lateinit var workathon: Workathon
    lateinit var totalScore: String
    lateinit var account: Account
    /**
     * Maps student ids from papers to Student objects for the adapters and the click handler; it
     * is replaced wholesale from the intent in loadData.
     */
    var studentMapping : MutableMap<Long, Student> = HashMap()
        private set

    private var homeworkPapers: List<HomeworkPaper> = ArrayList()
    /**
     * Students picked in the excellent list, read by the share button when it is pressed, so the
     * request carries whatever is selected at that moment.
     */
    val selectedStudents = ArrayList<Student>()

    val topThreeRecycle by bindView<RecyclerView>(R.id.top_three_recycle)
    val excellentRecycle by bindView<RecyclerView>(R.id.excellent_homeworks_recycle)
    val coursewareNameTextView by bindView<TextView>(R.id.about_name_text)
    val subjectNameTextView by bindView<TextView>(R.id.version_text)
    val averageScoreTextView by bindView<TextView>(R.id.average_score_text)
    val notSubmitTextView by bindView<TextView>(R.id.not_submit_count)
    val notPassCountTextView by bindView<TextView>(R.id.below_pass_count)
    val teachershipSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)
    val topThreeSection by bindView<LinearLayout>(R.id.top_three_section)
    val excellentSection by bindView<LinearLayout>(R.id.user_about_debug_ll)
    val secondaryTitle by bindView<TextView>(R.id.courseware_secondary_title)
    val bottomView by bindView<RelativeLayout>(R.id.bottom_submit_layout)

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        account = currentAccount()
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        setToolbarTitle("分享作业")

        // A missing extra yields 0, and the find on the next line then throws unless a homework
        // has id 0.
        homeworkId = intent.getLongExtra("homeworkId", 0)
        workathon = intent.getSerializableExtra("workathon") as Workathon
        homework = workathon.homeworks.find { it.id == homeworkId }!!
        totalScore = intent.getStringExtra("totalScore")!!
        studentMapping = intent.getSerializableExtra("studentMapping") as MutableMap<Long, Student>
        homeworkPapers = intent.getSerializableExtra("homeworkPapers") as List<HomeworkPaper>
        // Cleared on every load so selections from an earlier load never leak into a new share
        // request.
        selectedStudents.clear()
        updateBottomPadding(bottomView)

        coursewareNameTextView.text = homework.coursewareName
        subjectNameTextView.text = workathon.subjectName

        val partitionName = homework.partitionName
        val coursewareSubhead = homework.coursewareSubhead
        if (partitionName.isNullOrBlank() && coursewareSubhead.isNullOrBlank()) {
            secondaryTitle.visibility = View.GONE
        } else {
            secondaryTitle.visibility = View.VISIBLE
            // The subhead comes first and null parts are dropped, so subhead "Unit 1" and
            // partition "Part A" give "Unit 1 - Part A".
            secondaryTitle.text = listOfNotNull(coursewareSubhead, partitionName).joinToString(" - ")
        }

        // 过滤出已完成且有分数的练习
        val finishedPapers = homeworkPapers.filter { it.isFinished && it.score != null }
        // filter returns a new mutable list, so this sorts it in place; the overdue comparator
        // leads here, unlike the excellent-list sort below.
        Collections.sort(finishedPapers,
            CompositeComparator(OverdueComparator(), ScoreComparator(), SpentTimeComparator(), FinishedAtComparator()))

        // 计算平均正确率
        if (finishedPapers.isNotEmpty()) {
            // A null accuracy counts as 0, so accuracies 80, 90 and null average to 170 / 3 and
            // display as "56.7%".
            val averageScore = finishedPapers.map { it.accuracy?.toDouble() ?: 0.0 }.average()
            averageScoreTextView.text = "%.1f".format(averageScore) + "%"
        } else {
            averageScoreTextView.text = "无人提交"
        }

        // 根据作业类型显示优秀作业部分
        if (homework.isRepeatText || homework.isSpeechText) {
            // 跟读作业和语音作业显示优秀作业部分
            excellentSection.visibility = View.VISIBLE
        } else {
            // 其他类型隐藏优秀作业部分
            excellentSection.visibility = View.GONE
        }
        // Runs after the type check so that with no finished papers the excellent section stays
        // hidden even for repeat or speech homework.
        if(finishedPapers.isEmpty()){
            topThreeSection.visibility = View.GONE
            excellentSection.visibility = View.GONE
        }
        // 取排序后的前3名练习
        val topThree = finishedPapers
            .take(3)

        // Top three come from the overdue-first ordering, so an overdue paper ranks below on-time
        // ones regardless of score.
        val topThreeAdapter = ShareTopAdapter(topThree, totalScore, studentMapping)

        topThreeRecycle.adapter = topThreeAdapter
        topThreeRecycle.layoutManager = LinearLayoutManager(this)

        // 对所有已完成的练习进行排序，用于优秀作业列表
        val sortedFinishedPapers = finishedPapers.sortedWith(
            CompositeComparator(ScoreComparator(),SpentTimeComparator(),FinishedAtComparator(), OverdueComparator())
        )
        // This list uses the score-first ordering, with overdue compared last.
        val excellentHomeworksAdapter = ShareExcellentAdapter(sortedFinishedPapers, studentMapping)
        excellentRecycle.adapter = excellentHomeworksAdapter
        excellentRecycle.layoutManager = LinearLayoutManager(this)
        excellentHomeworksAdapter.setOnItemClickListener { adapter, view, position ->
            val paper = adapter.data[position] as HomeworkPaper
            // Throws if a paper's student id has no entry in the mapping from the intent.
            val student = studentMapping[paper.studentId]!!
            val checkButton = view.findViewById<ImageView>(R.id.check_button)

            // Membership uses Student equality; only the tapped row's check icon is redrawn.
            if (selectedStudents.contains(student)) {
                // 如果已选中，则取消选择
                selectedStudents.remove(student)
                checkButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.select_uncheck))
            } else {
                // 如果未选中，则添加到选中列表
                selectedStudents.add(student)
                checkButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.select_check))
            }
        }

        // 统计正确率低于60的作业数量
        val belowPassCount = sortedFinishedPapers.count { (it.accuracy ?: BigDecimal.ZERO).compareTo(BigDecimal(60)) < 0 }
        notPassCountTextView.text = belowPassCount.toString()

        // 统计未提交数量
        val notSubmitCount = homeworkPapers.size - homeworkPapers.count { it.isFinished }
        notSubmitTextView.text = notSubmitCount.toString()

        // Read once at load for the class display name; throws for an account without teacher
        // extra data.
        val primarySchool = account.teacherExtra!!.primarySchool

        teachershipSelectedButton.setOnClickListener {
            // The dialog is dismissed in doFinally, on both success and error.
            showProgress("预览生成中....")
            executeRequest(HomeworkShowcasesRequest().apply {
                prepare()
                setHomework(this@ShareCoursewareActivity.homeworkId)
                setStudents(this@ShareCoursewareActivity.selectedStudents)
            })
            .doFinally {
                dismissCurrentDialog()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ q ->
                val intent = Intent(this, ShareWebViewContainerActivity::class.java)
                intent.putExtra("url",q.url)
                intent.putExtra("coursewareName",homework.coursewareName)
                intent.putExtra("clazzName",workathon.clazz.displayName(primarySchool))
                intent.putExtra("publishedAt", DateFormats.formatDate(workathon.publishedAt,DateFormats.datePattern))
                startActivity(intent)
            }, { alertError(it) })
        }
    }

    inner class ScoreComparator : Comparator<HomeworkPaper> {
        override fun compare(h1: HomeworkPaper, h2: HomeworkPaper): Int {
            // A null score becomes -1 so it sorts after any real score; finished papers here
            // always have one.
            val sc1: BigDecimal = h1.score ?: BigDecimal("-1")
            val sc2: BigDecimal = h2.score ?: BigDecimal("-1")
            // Arguments are swapped to sort higher scores first.
            return sc2.compareTo(sc1)
        }
    }

    inner class SpentTimeComparator : Comparator<HomeworkPaper> {
        override fun compare(h1: HomeworkPaper, h2: HomeworkPaper): Int {
            val st1: Long = h1.spentTime
            val st2: Long = h2.spentTime
            // Ascending, so a paper finished in less time ranks first among equal scores.
            return if (st1 < st2) -1 else if (st1 == st2) 0 else 1
        }
    }

    inner class OverdueComparator : Comparator<HomeworkPaper> {
        override fun compare(h1: HomeworkPaper, h2: HomeworkPaper): Int {
            // Ascending by the overdue value's natural order.
            return h1.overdue.compareTo(h2.overdue)
        }
    }

    inner class FinishedAtComparator : Comparator<HomeworkPaper> {
        override fun compare(h1: HomeworkPaper, h2: HomeworkPaper): Int {
            // A missing finish time is treated as the current moment, placing it after papers with
            // earlier timestamps.
            val date1 = h1.finishedAt ?: Date()
            val date2 = h2.finishedAt ?: Date()
            return date1.compareTo(date2)
        }
    }
}
