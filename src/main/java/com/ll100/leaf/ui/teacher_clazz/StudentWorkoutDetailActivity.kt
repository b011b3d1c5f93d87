/*
 * Shows a teacher one student's recent results in three sections: a line chart of the student's
 * rankings, a pie chart of homework statistics, and a count and list of wrong questions grouped by
 * category. loadData reads the enrollment and teachership from the intent and starts three
 * requests that all use them. It zips the three results into the fields on this class, then
 * renders each section on the main thread. The render methods read only those fields, so they show
 * real data only after the zip function has stored them.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.StudentshipRankingList
import com.ll100.leaf.client.TeacherHomeworksStatByFamilyRequest
import com.ll100.leaf.client.TeacherWrongDaysStatRequest
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.model.NamedCount
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Ranking
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.utils.ScreenUtils

import java.math.BigInteger
import java.security.MessageDigest

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import kotterknife.bindView

@com.ll100.common.layout.ActivityLayout(R.layout.activity_student_workout_detail)
class StudentWorkoutDetailActivity : BaseActivity3() {

    /**
     * Set in loadData from the "studentShip" intent extra. Every load method reads it, so none may
     * run before loadData assigns it.
     */
    lateinit var studentship: ClassEnrollment
    lateinit var teachership: Teachership
    /**
     * Stays null until the zipped requests succeed; renderPieChart reads it with a non-null
     * assertion.
     */
    var coursewareStat: CoursewareStat? = null
    /**
     * Starts empty, so renderLineChart shows its empty view until rankings arrive.
     */
    var rankings: List<Ranking> = ArrayList()
    var questionCategories: List<QuestionCategory> = ArrayList()

    val lineChart: LineChart by bindView(R.id.line_chart)
    val lineChartEmptyView: TextView by bindView(R.id.line_chart_empty)

    val pieChart: PieChart by bindView(R.id.chart)
    val legendLayout: LinearLayout by bindView(R.id.legend)

    val recyclerView: RecyclerView by bindView(R.id.list)
    val recordsCountText: TextView by bindView(R.id.count_text)

    val pieChartView: RelativeLayout by bindView(R.id.pie_chart)
    val pieChartEmptyView: TextView by bindView(R.id.pie_chart_empty)
    /**
     * Rebuilt on every renderRecordList call and handed straight to the adapter.
     */
    private val questionCategoryGroups = ArrayList<CategoryGroup>()

    fun renderRecordList() {
        // Clearing first keeps a repeated render from listing each group twice.
        questionCategoryGroups.clear()
        // groupBy keeps keys in first-appearance order. For example, categories in groups A, B, A
        // give group A with the first and third items, then group B with the second.
        val groupedByCategory = questionCategories.groupBy { it.group }
        groupedByCategory.forEach {
            questionCategoryGroups.add(CategoryGroup(it.key, it.value))
        }

        val adapter = QuestionCategoryGroupAdapter(questionCategoryGroups, this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The empty view is attached only when there are no groups at all.
        if (questionCategoryGroups.isEmpty()) {
            adapter.setEmptyView(layoutInflater.inflate(R.layout.errorbag_record_empty_view, recyclerView.parent as ViewGroup, false))
        }

        val spannableStringBuilder = SpannableStringBuilder()
        // Totals errorbagQuestionsCount across every category. Counts 3 and 5 give the text "8"
        // followed by the suffix.
        val count = questionCategories.map { it.errorbagQuestionsCount }.sum()

        val spannableString = SpannableString("$count")
        val foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_danger))
        // The span covers only the number, so the suffix appended after it keeps the default
        // colour.
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.append(spannableString)
        spannableStringBuilder.append("  道")
        recordsCountText.text = spannableStringBuilder
    }

    fun renderLineChart() {
        if (rankings.isEmpty()) {
            lineChartEmptyView.visibility = View.VISIBLE
            lineChart.visibility = View.GONE
            return
        }
        lineChartEmptyView.visibility = View.GONE
        lineChart.visibility = View.VISIBLE


        // X is the position in rankings and Y is the ranking value. Rankings 5 then 3 become
        // points (0,5) and (1,3). RankingDateFormatter gets the same list, so each index can map
        // back to its entry for the label.
        val entries = rankings.mapIndexed { index, learnerRanking ->
            Entry(index.toFloat(), learnerRanking.ranking.toFloat())
        }

        val dataSet = LineDataSet(entries, "").apply {
            this.color = ContextCompat.getColor(this@StudentWorkoutDetailActivity, R.color.teacher_theme)
            this.setCircleColor(ContextCompat.getColor(this@StudentWorkoutDetailActivity, R.color.teacher_theme))
            this.mode = LineDataSet.Mode.CUBIC_BEZIER
            this.setDrawCircleHole(true)
            this.circleRadius = 2f
            this.fillColor = ContextCompat.getColor(this@StudentWorkoutDetailActivity, R.color.question_footer_teacher)
            this.valueFormatter = RankFormatter()
            this.setDrawFilled(true)
        }

        val xAxis = lineChart.xAxis
        xAxis.setDrawGridLines(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.isGranularityEnabled = true
        xAxis.valueFormatter = RankingDateFormatter(rankings)
        xAxis.setDrawAxisLine(true)
        // Half a unit of padding on each side keeps the first and last points off the chart edges.
        xAxis.spaceMax = 0.5f
        xAxis.spaceMin = 0.5f

        val leftAxis = lineChart.axisLeft
        leftAxis.setDrawZeroLine(false)
        leftAxis.isEnabled = true
        leftAxis.setDrawGridLines(false)
        leftAxis.isGranularityEnabled = true
        // With a granularity of 1, Y labels step in whole ranks. axisMinimum then pins the axis to
        // start at 0.
        leftAxis.granularity = 1f
        leftAxis.enableGridDashedLine(1f, 1f, 1f)
        // The later call wins, so dashed horizontal grid lines are drawn despite the earlier
        // disable.
        leftAxis.setDrawGridLines(true)
        leftAxis.axisMinimum = 0f

        lineChart.minOffset = 20f

        lineChart.setDrawBorders(false)

        val rightYAxis = lineChart.axisRight
        rightYAxis.isEnabled = false

        lineChart.description.isEnabled = false
        lineChart.legend.isEnabled = false

        lineChart.setScaleEnabled(false)
        lineChart.setDrawGridBackground(false)

        lineChart.isHighlightPerTapEnabled = false
        lineChart.isHighlightPerDragEnabled = false


        val lineData = LineData(arrayListOf<ILineDataSet>(dataSet))
        lineChart.data = lineData
        // Forces a redraw so the newly assigned data appears.
        lineChart.invalidate()
    }

    @SuppressLint("DefaultLocale")
    fun renderPieChart() {
        // Shows the empty text when the summary has no entries.
        if ((coursewareStat?.summary?.any() == false)) {
            pieChartEmptyView.visibility = View.VISIBLE
            pieChartView.visibility = View.GONE
            return
        }
        pieChartEmptyView.visibility = View.GONE
        pieChartView.visibility = View.VISIBLE

        // Clearing the chart and the legend lets a repeated render start over instead of adding
        // extra legend rows.
        pieChart.clear()
        legendLayout.removeAllViews()

        // RankingComparator puts the largest counts first.
        val topSummary = coursewareStat!!.summary.sortedWith(RankingComparator())

        // The four largest entries are shown as they are, the rest are summed into one slice
        val (topFour, rest) = topSummary.take(4) to topSummary.drop(4)
        // Counts 10, 8, 5, 3, 2 and 1 keep the first four and add one extra slice of 3. With four
        // or fewer entries, no extra slice is added.
        val summary = ArrayList<NamedCount>().also {
            it.addAll(topFour)
            val other = rest.map { item -> item.count }.sum()
            if (other > 0) {
                it.add(NamedCount("其他", other))
            }
        }

        // Each name gets a stable colour from the first six hex digits of its MD5 digest
        val colors = summary.map { it.name }
            .map {
                // %032x zero-pads the digest to 32 hex digits, so substring(0, 6) always exists.
                // The same name therefore gets the same colour on every render.
                Pair(it, MessageDigest.getInstance("MD5").digest(it.toByteArray()).let {
                    String.format("%032x", BigInteger(1, it)).substring(0, 6)
                })
            }.map {
                Pair(it.first, Color.parseColor("#" + it.second))
            }
        // One legend row per slice, in the same order as the pie entries, so row i and slice i
        // share a colour.
        colors.forEach { item ->
            val layout = LayoutInflater.from(pieChart.context).inflate(R.layout.item_teacher_errorbag_legend, null)
            val imageView = layout.findViewById<ImageView>(R.id.image_view)
            val textView = layout.findViewById<TextView>(R.id.name)
            imageView.setBackgroundColor(item.second)

            // This rounded drawable replaces the flat background set just above, with corners of
            // 5dp converted to pixels.
            val radius = GradientDrawable()
            radius.setColor(item.second)
            radius.cornerRadius = ScreenUtils.dpToPx(pieChart.context, 5f).toFloat()
            imageView.background = radius

            textView.text = item.first
            legendLayout.addView(layout)
        }

        val entries = summary.map {
            // Each slice value is a share of coursewareStat.count. A total of 20 and a count of 5
            // give 0.25.
            PieEntry(it.count.toFloat() / coursewareStat!!.count.toFloat())
        }
        val dataSet = PieDataSet(entries, "")
        // The colour list has the same order and length as entries, so each slice keeps its name's
        // colour.
        dataSet.colors = colors.map { it.second }
        dataSet.sliceSpace = 1f
        dataSet.selectionShift = 0f

        val pieData = PieData(dataSet)
        // A text size of 0 hides the numeric value labels on the slices.
        pieData.setValueTextSize(0f)

        pieChart.setDrawEntryLabels(true)
        pieChart.holeRadius = 50f
        pieChart.data = pieData
        pieChart.setTransparentCircleRadius(0f)
        pieChart.isRotationEnabled = false

        pieChart.legend.isEnabled = false
        pieChart.description.isEnabled = false
        pieChart.setTouchEnabled(false)
    }

    /**
     * Passing o2 before o1 reverses the natural order, which gives a descending sort by count.
     * Both items are cast to NamedCount, so any other element type throws ClassCastException.
     */
    private class RankingComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as NamedCount).count, (o1 as NamedCount).count)
        }
    }

    fun loadQuestionCategories(): Observable<ArrayList<QuestionCategory>> {
        val request = TeacherWrongDaysStatRequest()
        request.configureRequest()
        request.setStudentship(studentship)
        request.setSubject(teachership.subjectId)
        // Passes 7 to the request's wrong-days filter; the result feeds renderRecordList.
        request.setLatestWrongDaysIn(7)
        return executeRequest(request)
    }

    fun loadRankings(): Observable<ArrayList<Ranking>> {
        val request = StudentshipRankingList()
        request.fetch()
        request.setStudentship(studentship)
        request.setSubject(teachership.subjectId)
        // Limits the list to 6 entries, which become the points of the line chart.
        request.setLimit(6)
        return executeRequest(request)
    }

    fun loadCoursewareStat(): Observable<CoursewareStat> {
        val request = TeacherHomeworksStatByFamilyRequest()
        request.configureRequest()
        request.setStudentship(studentship)
        request.setSubject(teachership.subjectId)
        // Passes 7 to the finished-days filter; the result feeds the pie chart.
        request.setFinishedDaysIn(7)
        return executeRequest(request)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setActionBarTitle("成绩排名")

        // A missing extra makes this cast fail, because null cannot be cast to a non-null type.
        studentship = intent.getSerializableExtra("studentShip") as ClassEnrollment
        teachership = intent.getSerializableExtra("teacherShip") as Teachership

        // zip emits only once all three requests have emitted. If any request fails, the error
        // handler alerts and no section is rendered.
        Observable.zip(
            loadRankings(),
            loadCoursewareStat(),
            loadQuestionCategories(),
            Function3 { rankings, statByCoursewareFamily, questionCategorys ->
                this.rankings = rankings
                // The fields are assigned inside the zip function, which runs before observeOn
                // switches to the main thread.
                this.coursewareStat = statByCoursewareFamily
                this.questionCategories = questionCategorys
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Each render reads only the fields set above; the subscriber receives nothing it
                // uses from the zip.
                renderLineChart()
                renderPieChart()
                renderRecordList()
            }) { throwable ->
                alertError(throwable)
            }
    }
}
