/*
 * Shows a textbook's coursewares split into tabbed pages, one per grouping, with each page listing
 * that group's coursewares and any homework published from them for the current class. onRefresh
 * fetches coursewares and homeworks together and refills the two shared lists in place.
 * renderGroupings then rebuilds the pager with a new GroupingPagerAdapter and restores the last
 * selected tab. The header shows how many coursewares exist and how many have homework. A tap
 * inside any page comes back through a callback to openCourseware with that courseware's
 * homeworks.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.HomeworkList
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_grouping)
class TextbookByGroupingActivity : StudyTextbookFragment(), SwipeRefreshLayout.OnRefreshListener {

    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)

    /**
     * Both lists are cleared and refilled in place rather than reassigned, so the pager adapter,
     * which holds this same coursewares list, sees each refresh's data.
     */
    val coursewares = arrayListOf<Courseware2>()
    val homeworks = arrayListOf<Courseware>()

    /**
     * Updated by the page listener and reapplied after each rebuild, so a refresh keeps the user
     * on the same tab.
     */
    private var selectedPage: Int = 0

    /**
     * Held so the previous listener can be removed before a new one is added; without that, each
     * refresh would attach another listener.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    fun renderGroupings() {
        // Drops homeworks whose coursewareId matches no loaded courseware before grouping by that
        // id.
        val availableHomeworks = homeworks.filter { coursewares.map { c -> c.id }.contains(it.coursewareId) }
        val homeworkMapping = availableHomeworks.groupBy { it.coursewareId }

        // This counts distinct coursewares that have homework, not homeworks, so three homeworks
        // on two coursewares count as 2.
        textbookHeaderView.setPublishedCount(homeworkMapping.size)
        textbookHeaderView.setCoursewareCount(coursewares.size)

        // Coursewares without a grouping fall into one fixed fallback group. groupBy keeps
        // first-seen order, so groupings A, null, A, B give pages A (2 items), fallback (1) and B
        // (1).
        val groupedCoursewares = coursewares.groupBy { it.grouping ?: "其它" }.toList()

        pageChangeListener?.let { viewPager.removeOnPageChangeListener(it) }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                selectPage(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        }.also { pageChangeListener = it })
        // Because the tabs are linked to the pager, they take their titles from the adapter's page
        // titles once the adapter is set below.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = GroupingPagerAdapter(supportFragmentManager, schoolbook, textbook, groupedCoursewares, coursewares, homeworkMapping, { courseware ->
            val homeworks = homeworkMapping[courseware.id] ?: arrayListOf()
            this@TextbookByGroupingActivity.openCourseware(textbook, courseware, schoolbook, homeworks)
        })
        viewPager.adapter?.notifyDataSetChanged()
        // ViewPager clamps this to the last page if a refresh leaves fewer groups than before.
        viewPager.currentItem = selectedPage
    }

    fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        val query = TeacherCoursewaresQuery()
        query.initRequest()
        query.setTextbookId(textbook.id)
        query.setLimit(400)

        return executeRequest(query)
    }

    fun requestHomeworks(): Observable<ArrayList<Courseware>> {
        val request = HomeworkList()
        request.fetch()
        request.setClazzId(clazz.id)
        request.setTextbookId(textbook.id)
        request.setLimit(400)

        return executeRequest(request)
    }

    fun selectPage(position: Int) {
        selectedPage = position
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        this@TextbookByGroupingActivity.setStatusBarColor(ContextCompat.getColor(this@TextbookByGroupingActivity, R.color.default_background_color))
        this.updateBottomPadding(viewPager)

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })
    }

    override fun onRefresh() {
        Observable
            .zip(requestCoursewares(), requestHomeworks(), BiFunction<List<Courseware2>, List<Courseware>, Boolean> { loadedCoursewares, loadedHomeworks ->
                coursewares.clear()
                coursewares.addAll(loadedCoursewares)
                homeworks.clear()
                homeworks.addAll(loadedHomeworks)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
            .subscribe(Consumer {
                renderGroupings()
            }, Consumer { e ->
                alertError(e)
            })
    }

    /**
     * Each page is one grouping: the page count and titles come straight from groupedCoursewares,
     * and getItem builds each page's fragment on demand.
     */
    inner class GroupingPagerAdapter(
        fm: FragmentManager,
        private val schoolbook: Schoolbook,
        private val textbook: Textbook,
        private val groupedCoursewares: List<Pair<String, List<Courseware2>>>,
        private val coursewares: ArrayList<Courseware2>,
        private val homeworkMapping: Map<Long, List<Courseware>>,
        private val onItemClicked: (Courseware2) -> Unit
    ) :
        androidx.fragment.app.FragmentStatePagerAdapter(fm) {


        override fun getCount(): Int {
            return groupedCoursewares.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return groupedCoursewares[position].first
        }

        override fun getItem(position: Int): Fragment {
            // Looks up the group's ids in the full list, so the page gets the same coursewares in
            // their loaded order. Every page receives the whole homeworkMapping and the same click
            // callback.
            val courseware2Ids = groupedCoursewares[position].second.map { it.id }
            val groupedCoursewares = coursewares.filter { courseware2Ids.contains(it.id) }
            return StudyTextbookFragment.newInstance(schoolbook, textbook, groupedCoursewares, homeworkMapping, onItemClicked)
        }
    }
}
