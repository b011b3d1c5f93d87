/*
 * Shows a teacher the students' papers for one homework as a two-column grid that can be
 * re-sorted, and opens a student's work when a cell is tapped. setupViews copies the shared
 * homework, students, papers and total score from the hosting HomeworkMainActivity, then builds
 * the sort rules, the grid adapter and the first sort, in that order. Each sort rule is a named
 * chain of the inner comparators, combined through CompositeComparator. A chosen rule sorts the
 * paper list in place and tells the adapter which sort type to show. Tapping a test-paper cell
 * fetches that paper's answer sheet before opening the viewer.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ll100.bang_speak.R
import com.ll100.leaf.client.HomeworkPaperAnswerSheetsRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.StudentHomeworkPaper
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamMode
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.ll100.leaf.utils.CompositeComparator
import com.ll100.leaf.utils.ScoreCalculator
import com.ll100.leaf.utils.ScreenUtils
import java.math.BigDecimal
import java.util.Collections
import java.util.LinkedList
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable

@ActivityLayout(R.layout.fragment_homework_info)
class HomeworkInfoFragment : BaseFragment() {

    /**
     * Created in setupWorkathonerAdapter; updateGrid and applySortRule touch it, so neither may
     * run before setupViews.
     */
    lateinit var workathonersGridAdapter: HomeworkGridAdapter
    var interpretation: Interpretation? = null
        private set
    var testPaperInfo: TestPaperInfo? = null
        private set
    private var totalScore: String? = null
    lateinit var homework: Courseware
    lateinit var workathon: Workathon

    private var homeworkPapers: List<StudentHomeworkPaper> = ArrayList()
    /**
     * A LinkedHashMap keeps insertion order, so the position of a label in the picker dialog is
     * also its index in applySortRule.
     */
    val homeworkPaperInfoSortRules: LinkedHashMap<String, Comparator<StudentHomeworkPaper>> = LinkedHashMap()
    var studentsById: Map<Long, Student> = HashMap()
        private set

    val workathonerGridView: ExpandableGridView by bindView(R.id.workathon_workathoner_grid_view)
    val sortWorkathonerTextView: TextView by bindView(R.id.sort_workathoner_spinner)
    val scoreRuleTextView: TextView by bindView(R.id.score_ruler_dialog_text)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    var answerSheet: StudentHomework? = null



    override fun setupViews() {
        // Casting ties this fragment to HomeworkMainActivity; any other host throws
        // ClassCastException here.
        val homeworkMainActivity = activity as HomeworkMainActivity
        homework = homeworkMainActivity.homework
        workathon = homeworkMainActivity.workathon
        testPaperInfo = homeworkMainActivity.testPaperInfo
        studentsById = homeworkMainActivity.studentMapping
        homeworkPapers = homeworkMainActivity.homeworkPaperInfos
        interpretation = homeworkMainActivity.interpretation
        totalScore = homeworkMainActivity.computeTotalScore()

        // Order matters: updateGrid uses the lateinit adapter and applySortRule(0) reads the rule
        // map, so both must be built first.
        setupSortRules()
        setupWorkathonerAdapter()
        updateGrid()

        scoreRuleTextView.setOnClickListener {
            showScoreRulerDialog()
        }

        // While the content is scrolled down, swipe-to-refresh is turned off so an upward drag
        // scrolls instead of refreshing, and the divider marks the scrolled edge.
        scrollView.setOnScrollChangeListener{ _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                homeworkMainActivity.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                homeworkMainActivity.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }
    }

    private fun setupSortRules() {
        // The accuracy and score labels get the same chain: finished papers first, then higher
        // scores, then student name.
        homeworkPaperInfoSortRules[ACCURACY_SORT_LABEL] = CompositeComparator(FinishedAtComparator(), ReverseScoreComparator(), StudentNameComparator())
        homeworkPaperInfoSortRules[SCORE_SORT_LABEL] = CompositeComparator(FinishedAtComparator(), ReverseScoreComparator(), StudentNameComparator())
        homeworkPaperInfoSortRules[NAME_SORT_LABEL] = CompositeComparator(StudentNameComparator())
        // Papers with a studentship number come before those without, then numbers ascend, then
        // names break ties.
        homeworkPaperInfoSortRules[NUMBER_SORT_LABEL] = CompositeComparator(StudentshipPresenceComparator(), StudentshipNumberComparator(), StudentNameComparator())
        // The rank rule exists only for rank standards, and it is inserted last, so the indexes of
        // the other labels stay the same.
        if (homework.coursewareStandard == ScoreType.shanghai_rank || homework.coursewareStandard == ScoreType.rank) {
            homeworkPaperInfoSortRules[RANK_SORT_LABEL] = CompositeComparator(FinishedAtComparator(), AccuracyComparator(), StudentNameComparator())
        }

        val spinnerAdapter = ArrayAdapter(userBaseActivity, R.layout.spinner_gray_item, LinkedList(homeworkPaperInfoSortRules.keys))
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_checked_item)
        sortWorkathonerTextView.setOnClickListener {
            // The keys are read again on each click, in the same order that applySortRule uses, so
            // the dialog's `which` index picks the matching label.
            val sortRuleNames = homeworkPaperInfoSortRules.keys.toTypedArray()
            AlertDialog.Builder(userBaseActivity)
                .setItems(sortRuleNames) { _, which -> applySortRule(which) }
                .show()
        }
    }

    private fun setupWorkathonerAdapter() {
        // BigDecimal(totalScore) throws if computeTotalScore returned null or a non-numeric
        // string. Taps are routed by homework kind, and a kind that matches no branch does
        // nothing.
        workathonersGridAdapter = HomeworkGridAdapter(userBaseActivity, homework, homeworkPapers, studentsById, homework.coursewareStandard, BigDecimal(totalScore)) {
            if (homework.isTestPaper) {
                // A test paper opens only when the class may see published scores; otherwise the
                // user gets a message.
                if (homework.isAllowClazzPublishedScore) {
                    openPaperPage(it)
                } else {
                    userBaseActivity.showMessage("无法查看学生作业详情")
                }
            } else if (homework.isRepeatText) {
                startActivity(Intent(userBaseActivity, RepeatTextActivity::class.java).apply {
                    putExtra("homeworkPaper", it)
                    putExtra("workathon", workathon)
                    putExtra("homework", homework)
                })
            } else if (homework.isSpeechText) {
                val intent = Intent(userBaseActivity, SpeechTextActivity::class.java)
                intent.putExtra("homeworkPaper", it)
                intent.putExtra("workathon", workathon)
                intent.putExtra("homework", homework)
                startActivity(intent)
            }
        }
        workathonerGridView.adapter = workathonersGridAdapter
        workathonerGridView.numColumns = 2
    }

    private fun showScoreRulerDialog() {
        // The dialog is created before its view is inflated so the dismiss buttons' listeners can
        // close it.
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(userBaseActivity).create()

        if (homework.coursewareStandard == ScoreType.shanghai_rank) {
            val shRulerDialog = userBaseActivity.layoutInflater.inflate(R.layout.sh_ruler_dialog, null)
            val scoreRulerDismiss = shRulerDialog.findViewById<Button>(R.id.score_ruler_dismiss)
            scoreRulerDismiss.setOnClickListener {
                alertDialog.dismiss()
            }
            alertDialog.setView(shRulerDialog)
        } else {
            val rulerDialog = userBaseActivity.layoutInflater.inflate(R.layout.ruler_dialog, null)
            val scoreRulerDismiss = rulerDialog.findViewById<Button>(R.id.score_ruler_dismiss)
            val aPlusTextView = rulerDialog.findViewById<TextView>(R.id.a_plus_text)
            // Html.fromHtml draws the plus as a small superscript next to the letter.
            aPlusTextView.text = Html.fromHtml("""A<small><sup>+</sup></small>""")
            val bPlusTextView = rulerDialog.findViewById<TextView>(R.id.b_plus_text)
            bPlusTextView.text = Html.fromHtml("""B<small><sup>+</sup></small>""")
            scoreRulerDismiss.setOnClickListener {
                alertDialog.dismiss()
            }
            alertDialog.setView(rulerDialog)
        }

        // With cancel turned off, back and outside taps are ignored, so the dismiss button is the
        // only way to close.
        alertDialog.setCancelable(false)
        alertDialog.show()

        // The width is set after show(), once the window exists; it is 80% of the screen, e.g. a
        // 1080 px screen gives 864 px.
        val scrollResolution = alertDialog.window!!.attributes
        scrollResolution.width = (ScreenUtils.screenWidth(userBaseActivity) * 0.8).toInt()
        alertDialog.window!!.attributes = scrollResolution
    }

    private fun openPaperPage(homeworkPaper: HomeworkPaper) {
        // doFinally closes the progress dialog whether the request succeeds or fails, and
        // observeOn puts startActivity on the main thread.
        userBaseActivity.showProgress("获取数据中...")
        fetchHomeworkPaperInfo(homeworkPaper)
            .doFinally { userBaseActivity.dismissCurrentDialog() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answerSheet ->
                this@HomeworkInfoFragment.answerSheet = answerSheet
                val intent = Intent(userBaseActivity, TestPaperPageActivity::class.java)
                intent.putExtra("testPaperPartitionId", homework.testPaperPartitionId)
                intent.putExtra("answerSheet", this@HomeworkInfoFragment.answerSheet)
                intent.putExtra("interpretation", interpretation)
                intent.putExtra("homeworkPaper", homeworkPaper)
                intent.putExtra("homeworkId", homework.id)
                intent.putExtra("testPaperInfo", testPaperInfo)
                // ExamMode.view opens the paper for viewing, together with the answer sheet and
                // paper just fetched.
                intent.putExtra("mode", ExamMode.view)
                startActivity(intent)
            }, { userBaseActivity.alertError(it) })
    }

    private fun applySortRule(index: Int) {
        val sortRuleKeys = homeworkPaperInfoSortRules.keys.toTypedArray()
        val selectedSortRule = sortRuleKeys[index]
        sortWorkathonerTextView.text = selectedSortRule

        // Maps the chosen label to the adapter's sortType string. For example, the name label
        // becomes "name".
        workathonersGridAdapter.sortType = when (selectedSortRule) {
            SCORE_SORT_LABEL -> "score"
            RANK_SORT_LABEL -> "rank"
            ACCURACY_SORT_LABEL -> "percent"
            NAME_SORT_LABEL -> "name"
            NUMBER_SORT_LABEL -> "number"
            else -> ""
        }

        // Sorts the fragment's list in place, then notifyDataSetChanged makes the grid redraw.
        Collections.sort(homeworkPapers, homeworkPaperInfoSortRules[selectedSortRule])
        workathonersGridAdapter.notifyDataSetChanged()
    }

    fun updateGrid() {
        workathonersGridAdapter.homeworkPaperInfos = homeworkPapers
        workathonersGridAdapter.totalScore = BigDecimal(totalScore)
        // Numbers are shown if at least one paper has a studentship number.
        val showNumber = homeworkPapers.count({ it.studentshipNumber != null }) > 0
        workathonersGridAdapter.showNumber = showNumber
        // Always resets to the first rule in the map, the accuracy label, and writes that label
        // into the picker text.
        applySortRule(0)
    }

    /**
     * The request is prepared first and then given the paper id; the returned Observable does
     * nothing until it is subscribed.
     */
    fun fetchHomeworkPaperInfo(homeworkPaper: HomeworkPaper): Observable<StudentHomework> {
        return userBaseActivity.executeRequest(HomeworkPaperAnswerSheetsRequest()
                .also {
                    it.prepare()
                    it.setHomeworkPaper(homeworkPaper.id)
                })
    }

    inner class StudentNameComparator : Comparator<StudentHomeworkPaper> {
        override fun compare(homeworkPaper1: StudentHomeworkPaper, homeworkPaper2: StudentHomeworkPaper): Int {
            // The `!!` requires every paper's studentId to be in studentsById; a missing student
            // throws during sorting. A null name sorts as an empty string.
            val student1 = studentsById[homeworkPaper1.homeworkPaper.studentId]!!
            val student2 = studentsById[homeworkPaper2.homeworkPaper.studentId]!!
            return (student1.name ?: "").compareTo(student2.name ?: "")
        }
    }

    inner class ScoreComparator : Comparator<StudentHomeworkPaper> {
        override fun compare(homeworkPaper1: StudentHomeworkPaper, homeworkPaper2: StudentHomeworkPaper): Int {
            // A null score counts as -1, so in ascending order an unscored paper comes before a
            // paper scored 0.
            return (homeworkPaper1.homeworkPaper.score ?: BigDecimal("-1")).compareTo(homeworkPaper2.homeworkPaper.score
                    ?: BigDecimal("-1"))
        }
    }

    inner class ReverseScoreComparator : Comparator<StudentHomeworkPaper> {
        override fun compare(h1: StudentHomeworkPaper, h2: StudentHomeworkPaper): Int {
            // Swapping the arguments gives descending scores, which puts unscored papers (-1)
            // after papers scored 0 or more.
            return ScoreComparator().compare(h2, h1)
        }
    }

    inner class FinishedAtComparator : Comparator<StudentHomeworkPaper> {
        override fun compare(homeworkPaper1: StudentHomeworkPaper, homeworkPaper2: StudentHomeworkPaper): Int {
            // Each side becomes 1 if finished, 0 if not, and h2 is compared with h1. For example,
            // h1 finished and h2 not gives 0.compareTo(1) = -1, so finished papers come first.
            return (if (homeworkPaper2.homeworkPaper.finishedAt == null) 0 else 1).compareTo(
                    if (homeworkPaper1.homeworkPaper.finishedAt == null) 0 else 1)
        }
    }

    inner class AccuracyComparator : Comparator<StudentHomeworkPaper> {
        // Sort key built from the formatted grade and its suffix
        fun accuracyKeyOf(t: HomeworkPaper?): String {
            // A null paper or null accuracy is converted as -1.
            val accuracy = t?.accuracy ?: BigDecimal(-1)
            val formatted = ScoreCalculator.convertScore(accuracy, homework.coursewareStandard)
            // The key is compared as a string, so the order follows characters, not numeric
            // values. A null second part becomes "0".
            return (formatted.first) + (formatted.second ?: "0")
        }

        override fun compare(homeworkPaper1: StudentHomeworkPaper, homeworkPaper2: StudentHomeworkPaper): Int {
            val accuracyKey1 = accuracyKeyOf(homeworkPaper1.homeworkPaper)
            val accuracyKey2 = accuracyKeyOf(homeworkPaper2.homeworkPaper)
            return accuracyKey1.compareTo(accuracyKey2)
        }
    }

    inner class StudentshipPresenceComparator : Comparator<StudentHomeworkPaper> {
        override fun compare(h1: StudentHomeworkPaper, h2: StudentHomeworkPaper): Int {
            // Uses the same 1/0 trick as FinishedAtComparator, so papers with a number come first.
            return (if (h2.studentshipNumber == null) 0 else 1).compareTo(
                    if (h1.studentshipNumber == null) 0 else 1)
        }
    }

    // Orders by the numeric part of the studentship number, then by the text around it
    inner class StudentshipNumberComparator : Comparator<StudentHomeworkPaper> {
        override fun compare(h1: StudentHomeworkPaper, h2: StudentHomeworkPaper): Int {
            val text1 = h1.studentshipNumber ?: ""
            val text2 = h2.studentshipNumber ?: ""
            // The lazy first group takes the shortest prefix, so group 2 is the first run of
            // digits and dots. For example, "A12b" gives prefix "A", number 12 and suffix "b".
            val matched1 = Regex("""^(.*?)([\d.]+)(.*)$""", RegexOption.DOT_MATCHES_ALL).matchEntire(text1)
            val matched2 = Regex("""^(.*?)([\d.]+)(.*)$""", RegexOption.DOT_MATCHES_ALL).matchEntire(text2)

            // A missing or empty number, no match, or a run such as "1.2.3" that is not a valid
            // decimal falls back to 99999999, which sorts after ordinary numbers.
            val number1 = matched1?.groups?.get(2)?.value?.toBigDecimalOrNull() ?: BigDecimal(99999999)
            val number2 = matched2?.groups?.get(2)?.value?.toBigDecimalOrNull() ?: BigDecimal(99999999)

            val position1 = "${matched1?.groups?.get(1) ?: ""}-${matched1?.groups?.get(3) ?: ""}"
            val position2 = "${matched2?.groups?.get(1) ?: ""}-${matched2?.groups?.get(3) ?: ""}"

            // BigDecimal.compareTo ignores scale, so "7" and "7.0" count as equal and are ordered
            // by the text around the number.
            val finalNumberSort = number1.compareTo(number2)

            return if (finalNumberSort == 0)
                position1.compareTo(position2)
            else
                finalNumberSort
        }
    }

    companion object {

        /**
         * These labels are both the dialog items and the map keys, and applySortRule's `when`
         * turns them into adapter sort types.
         */
        private const val ACCURACY_SORT_LABEL = "按正确率排序"
        private const val SCORE_SORT_LABEL = "按分数排序"
        private const val NAME_SORT_LABEL = "按姓名排序"
        private const val RANK_SORT_LABEL = "按等级排序"
        private const val NUMBER_SORT_LABEL = "按学号排序"

        fun newInstance(): HomeworkInfoFragment {
            return HomeworkInfoFragment()
        }
    }
}
