/*
 * Loads a textbook's coursewares and the class's homeworks in parallel, then shows the coursewares
 * as tabs, one tab per grouping label. On refresh, onRefresh zips the two requests and stores both
 * lists. showGroupedCoursewares then groups the coursewares, orders the groups by their position
 * in Grade.gradeList and hands each group to a page fragment through GroupingPagerAdapter. The
 * inherited choseCoursewares selection list is shared with every page and returned to the caller
 * on back press.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.HomeworkList
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.CoursewareTagSource
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotlin.comparisons.compareValues
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.fragment_teacher_workathon_textbook_grouping_list)
class PublishTextbookGroupingActivity : TextbookWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the "filterUnit" extra; its tagList narrows both queries, and a null list is
     * passed when the extra is absent.
     */
    private var filterUnit: CoursewareTagSource? = null
    lateinit var coursewares: List<Courseware2>
    lateinit var homeworks: List<Courseware>
    /**
     * Read from the "isExamMode" extra; restricts the courseware query to the "TestPaper" type and
     * is forwarded to every page fragment.
     */
    private var examMode: Boolean = false

    /**
     * Must run only after onRefresh has assigned coursewares and homeworks, otherwise the lateinit
     * fields throw; coursewares with a null grouping fall under a fixed fallback label.
     */
    fun showGroupedCoursewares() {
        swipeRefreshLayout.isRefreshing = false

        val chosedCoursewares = choseCoursewares.map { it.courseware }

        // groupBy keeps keys in the order they are first seen, which decides the tab order among
        // groups the comparator ranks equal.
        var groupedCoursewares = coursewares.groupBy { it.grouping ?: "其它" }.toList()

        // The sort is stable, so several unknown groupings (all ranked 999) stay in first-seen
        // order; for example, groups at gradeList indices 3 and 0 plus one unknown group end up
        // ordered 0, 3, unknown.
        groupedCoursewares = groupedCoursewares.sortedWith(SubjectOrderComparator())

        recycleContainerView.visibility = View.GONE
        containerLayout.visibility = View.VISIBLE

        // Tabs take their titles from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        // A new adapter is built on every refresh, so pages are recreated from the freshly loaded
        // lists.
        viewPager.adapter = GroupingPagerAdapter(supportFragmentManager, schoolbook, textbook, homeworks, choseCoursewares, groupedCoursewares)
        viewPager.adapter?.notifyDataSetChanged()
    }

    /**
     * Although generic, it casts both arguments to Pair<String, List<Courseware2>>, so it only
     * works on the grouped list built above.
     */
    class SubjectOrderComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            a as Pair<String, List<Courseware2>>
            b as Pair<String, List<Courseware2>>

            // Groupings missing from the grade list are sorted last
            var order1 = Grade.gradeList.indexOf(a.first)
            order1 = if (order1 == -1) 999 else order1

            var order2 = Grade.gradeList.indexOf(b.first)
            order2 = if (order2 == -1) 999 else order2

            return compareValues(order1, order2)
        }
    }

    /**
     * Inner class so getItem can read the activity's current exam mode; each page receives only
     * its own group's coursewares.
     */
    inner class GroupingPagerAdapter(
        fm: FragmentManager,
        private val schoolbook: Schoolbook,
        private val textbook: Textbook,
        private val homeworks: List<Courseware>,
        private val choseCoursewares: ArrayList<CoursewareSelection>,
        private val groupedCoursewares: List<Pair<String, List<Courseware2>>>
    ) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return groupedCoursewares.count()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return groupedCoursewares[position].first
        }

        override fun getItem(position: Int): Fragment {
            return PublishUnitFragment.FragmentFactory.newInstance(schoolbook, textbook, homeworks, choseCoursewares, groupedCoursewares[position].second, isExamMode())
        }
    }

    fun isExamMode(): Boolean {
        return examMode
    }

    /**
     * initRequest is called before the setters; the result is capped at 400 items.
     */
    fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        var coursewaresQuery = TeacherCoursewaresQuery()
        coursewaresQuery.initRequest()
        coursewaresQuery.setFilter(filter)

        val tagList = filterUnit?.tagList
        coursewaresQuery.setTagList(tagList)
        coursewaresQuery.setTextbookId(textbook.id)
        if (examMode) {
            coursewaresQuery.setType("TestPaper")
        }
        coursewaresQuery.setLimit(400)

        return executeRequest(coursewaresQuery)
    }

    fun requestHomeworks(): Observable<ArrayList<Courseware>> {
        var usingHomeworksQuery = HomeworkList()
        usingHomeworksQuery.fetch()
        usingHomeworksQuery.setFilter(filter)
        usingHomeworksQuery.setClazzId(clazz.id)
        val tagList = filterUnit?.tagList
        usingHomeworksQuery.setTagList(tagList)
        usingHomeworksQuery.setTextbookId(textbook.id)
        usingHomeworksQuery.setLimit(400)

        return executeRequest(usingHomeworksQuery)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this@PublishTextbookGroupingActivity, R.color.default_background_color))

        // as? yields null when the extra is missing or is not a CoursewareTagSource.
        filterUnit = intent.getSerializableExtra("filterUnit") as? CoursewareTagSource
        examMode = intent.getBooleanExtra("isExamMode", false)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner shows once the view is laid out; setting isRefreshing does not
        // fire the listener, so onRefresh is called by hand.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        // The summary is drawn from the existing selections before any data arrives.
        showSelectedSummary(choseCoursewares)
    }

    override fun onRefresh() {
        // zip emits only after both requests succeed; the combiner just stores the two lists, and
        // its "" result is ignored. An error from either request goes to the error handler.
        Observable.zip(requestCoursewares(), requestHomeworks(), BiFunction { coursewares: ArrayList<Courseware2>, usingHomeworks: ArrayList<Courseware> ->
            this.coursewares = coursewares
            this.homeworks = usingHomeworks
            return@BiFunction ""
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { showGroupedCoursewares() },
            {
                // Stops the spinner, since showGroupedCoursewares will not run on failure.
                swipeRefreshLayout.isRefreshing = false
                this.alertError(it)
            }
        )
    }

    /**
     * setResult must come before super.onBackPressed so the selections reach the caller when the
     * activity finishes.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.resultCode, data)
        super.onBackPressed()
    }
}
