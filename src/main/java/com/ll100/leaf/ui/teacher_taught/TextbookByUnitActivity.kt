/*
 * Loads a schoolbook's unit modules, then the coursewares and the class's published homeworks for
 * the textbook, and shows one tab page per unit module that has at least one courseware matched to
 * its units. The first load and every pull-to-refresh run fetchData, which stores each response in
 * fields before updatePages runs on the main thread. updatePages links coursewares to units by
 * shared tags, updates the header counts and replaces the pager adapter. A page-change listener
 * records the selected page so the same tab is shown again after a rebuild.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.HomeworkList
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitModule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_unit)
class TextbookByUnitActivity : StudyTextbookFragment(), SwipeRefreshLayout.OnRefreshListener {

    var unitModules = ArrayList<UnitModule>()
    var coursewares = ArrayList<Courseware2>()
    var publishedHomeworks = ArrayList<Courseware>()
    /**
     * Updated by the page-change listener and reapplied after each adapter rebuild; starts at 0.
     */
    var pageIndex = 0
    /**
     * Kept so the previous listener can be removed before a new one is added; otherwise every
     * refresh would add one more listener.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    override fun onRefresh() {
        fetchData()
    }

    val viewPager: ViewPager
        get() = findViewById(R.id.text_viewpager)

    val tabLayout: TabLayout
        get() = findViewById(R.id.text_tab_layout)

    val dividerView: View
        get() = findViewById(R.id.divider_view)

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        swipeRefreshLayout.setOnRefreshListener(this)

        updateBottomPadding(viewPager)

        // Posting waits until the view is laid out so the spinner can show; setting isRefreshing
        // by code does not call the listener, so onRefresh is called by hand.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun fetchData() {
        // The courseware and homework requests start only after the unit modules arrive; any
        // failure skips updatePages and goes to alertError.
        requestUnitModules().flatMap { _unitModules ->
            unitModules = _unitModules
            // zip waits for both responses; the returned string is only a completion signal and is
            // ignored by the subscriber.
            Observable.zip(requestCoursewares(), requestPublishedHomeworks(), BiFunction { _coursewares, _publishedHomeworks ->
                coursewares = _coursewares
                publishedHomeworks = _publishedHomeworks
                "OK"
            })
        }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs after both success and error, so the spinner always stops.
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({
                    updatePages()
                }, {
                    alertError(it)
                })
    }

    fun updatePages() {
        // Keeps only homeworks whose courseware was loaded, grouped by courseware id; homeworks
        // for coursewares 5, 5 and 9, with 9 not loaded, give {5: [two homeworks]}.
        val homeworkMapping = publishedHomeworks.filter { homework ->
            coursewares.map { it.id }.contains(homework.coursewareId)
        }.groupBy {
            it.coursewareId
        }

        // The map's size counts distinct published coursewares, not homeworks.
        textbookHeaderView.setPublishedCount(homeworkMapping.size)
        textbookHeaderView.setCoursewareCount(coursewares.size)

        // A courseware is added once per unit, even when several of its tags match that unit.
        var coursewaresByUnit = hashMapOf<Long, ArrayList<Courseware2>>()
        // Only modules with at least one matched courseware get a tab.
        var filteredUnitModules = ArrayList<UnitModule>()
        unitModules.forEach { unitModule ->
            var notEmpty = false
            // tag -> ids of the units in this module carrying that tag
            val tmp = linkedMapOf<String, ArrayList<Long>>()

            // Units 1 and 2 both tagged "a" give tmp["a"] = [1, 2].
            unitModule.units.forEach { unit ->
                unit.tagList.forEach { tag ->
                    tmp.getOrPut(tag) { arrayListOf() }.add(unit.id)
                }
            }

            // a courseware belongs to every unit that shares one of its tags
            coursewares.forEach { courseware ->
                courseware.tagList.forEach { tag ->
                    tmp[tag]?.forEach { unitId ->
                        val unitCoursewares = coursewaresByUnit.getOrPut(unitId) { arrayListOf() }
                        // The contains check compares with equals.
                        if (!unitCoursewares.contains(courseware)) unitCoursewares.add(courseware)
                        notEmpty = true
                    }
                }
            }

            if (notEmpty) {
                filteredUnitModules.add(unitModule)
            }
        }

        // Without this, each refresh would stack another listener on the same pager.
        pageChangeListener?.let { viewPager.removeOnPageChangeListener(it) }
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                pageIndex = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        }.also { viewPager.addOnPageChangeListener(it) }
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = null
        // FragmentPagerAdapter reuses fragments already held by the fragment manager, so old pages
        // are removed first and the new adapter builds them from fresh data.
        val staleFragments = supportFragmentManager.fragments.filterIsInstance<TextbookByUnitFragment>()
        if (staleFragments.isNotEmpty()) {
            val transaction = supportFragmentManager.beginTransaction()
            staleFragments.forEach { transaction.remove(it) }
            // Committed synchronously so the removal is done before the new adapter asks for
            // pages.
            transaction.commitNowAllowingStateLoss()
        }
        viewPager.adapter = CoursewarePagerAdapter(supportFragmentManager, filteredUnitModules, coursewaresByUnit, homeworkMapping)
        viewPager.adapter?.notifyDataSetChanged()
        // Restores the tab selected before the refresh.
        viewPager.currentItem = pageIndex
    }

    fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        val request = TeacherCoursewaresQuery()
        request.initRequest()
        request.setTextbookId(textbook.id)
        request.setLimit(400)
        return executeRequest(request)
    }

    fun requestPublishedHomeworks(): Observable<ArrayList<Courseware>> {
        val request = HomeworkList()
        request.fetch()
        request.setClazzId(clazz.id)
        request.setTextbookId(textbook.id)
        request.setLimit(400)

        return executeRequest(request)
    }

    fun requestUnitModules(): Observable<ArrayList<UnitModule>> {
        val request = TeacherSchoolbookUnitModulesRequest()
        request.configureRequest()
        request.setSchoolbook(schoolbook.id)

        return executeRequest(request)
    }


    inner class CoursewarePagerAdapter(fm: FragmentManager, private val unitModules: List<UnitModule>, private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>, val homeworkMapping: Map<Long, List<Courseware>>) : FragmentPagerAdapter(fm) {


        override fun getCount(): Int {
            return unitModules.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return unitModules[position].name
        }

        override fun getItem(position: Int): Fragment {
            val unitModule = unitModules[position]
            // Only entries for this module's units are kept; their order follows the source hash
            // map's iteration, not the unit order.
            val tmp = linkedMapOf<Long, ArrayList<Courseware2>>()
            val unitIds = unitModule.units.map { it.id }
            coursewaresMapping.forEach {
                if (unitIds.contains(it.key)) {
                    tmp[it.key] = it.value
                }
            }

            // Clicking a courseware opens it with its published homeworks, or with an empty list
            // when it has none.
            return TextbookByUnitFragment.newInstance(unitModule, tmp, homeworkMapping) { courseware ->
                val homework = homeworkMapping[courseware.id] ?: arrayListOf()
                openCourseware(textbook, courseware, schoolbook, homework)
            }
        }
    }
}
