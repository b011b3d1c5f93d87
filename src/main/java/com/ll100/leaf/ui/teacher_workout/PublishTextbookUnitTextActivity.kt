/*
 * Lets a teacher pick coursewares for a textbook, shown either as a flat list for one filter unit
 * or as one tab per unit module. loadData(Bundle) reads the filter unit, unit modules and exam
 * flag from the intent, then posts a refresh. loadData() zips the courseware and homework
 * requests, stores both lists and calls renderContent on the main thread, which builds the
 * matching adapter. Selections flow back through the adapter callback into choseCoursewares and
 * are returned to the caller on back press. pagerGeneration is shared with UnitPagerAdapter so
 * each rebuilt pager gets fresh item ids.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkList
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.CoursewareTagSource
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModule
import com.ll100.common.layout.ActivityLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import com.ll100.leaf.model.Courseware2

@ActivityLayout(R.layout.activity_publish_unit_text)
class PublishTextbookUnitTextActivity: TextbookWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null selects tabbed mode; non-null selects the single-unit list and narrows both requests to
     * this unit's tags.
     */
    private var filterUnit: CoursewareTagSource? = null
    private var examMode = false
    private var unitModules: List<UnitModule> = ArrayList()
    /**
     * Bumped once per UnitPagerAdapter built, so every adapter gets a distinct generation.
     */
    private var pagerGeneration = 0L
    /**
     * Assigned only inside loadData's zip, so renderContent must not run before a successful load
     * or these lateinit reads throw.
     */
    lateinit var coursewares: List<Courseware2>
    lateinit var homeworks: List<Courseware>

    fun renderContent() {
        swipeRefreshLayout.isRefreshing = false

        val arrayList = choseCoursewares.map {
            it.courseware
        }

        // The courseware query was already filtered by this unit's tags, so all fetched
        // coursewares are mapped to the unit's id without further matching.
        if (filterUnit != null) {
            val unit2list = arrayListOf(filterUnit!!)
            recycleContainerView.visibility = View.VISIBLE
            containerLayout.visibility = View.GONE

            recycler.adapter = PublishCoursewareAdapter(
                    unit2list,
                    schoolbook,
                    textbook,
                    coursewaresMapping = mutableMapOf(filterUnit!!.id to coursewares),
                    homeworkList = homeworks,
                    choseCoursewares = choseCoursewares,
                    activity = this,
                    isExamMode = examMode,
                    updateSummary = {
                        choseCoursewares = it
                        showSelectedSummary(choseCoursewares)
                    }
            )

        } else {
            recycleContainerView.visibility = View.GONE
            containerLayout.visibility = View.VISIBLE

            tabLayout.setupWithViewPager(viewPager)

            val unitCoursewares = hashMapOf<Long, ArrayList<Courseware2>>()
            // Keeps only modules where some unit shares a tag with some courseware, and as a side
            // effect fills unitCoursewares with unit id to matching coursewares.
            val coursewareUnitModules = unitModules.filter { unitModule ->
                var hasUnits = false

                // tag -> ids of the units carrying that tag
                val ll = unitModule.units.map { unit ->
                    unit.tagList.map {
                        // Example: unit 5 tagged [a, b] and unit 6 tagged [b] give a -> [5] and b
                        // -> [5, 6].
                        it to unit.id
                    }
                }.flatten().groupBy(
                        { it.first },
                        { it.second }
                )

                // A courseware is added once per matching tag and unit, so one tagged [a, b] lands
                // twice in unit 5's list and once in unit 6's.
                coursewares.forEach { courseware ->
                    courseware.tagList.forEach {
                        ll.get(it)?.forEach {
                            if (unitCoursewares.get(it) == null) {
                                unitCoursewares.put(it, arrayListOf<Courseware2>())
                            }
                            unitCoursewares[it]!!.add(courseware)
                            hasUnits = true
                        }
                    }
                }
                hasUnits
            }

            // A new adapter is built on every render, which raises pagerGeneration.
            viewPager.adapter = UnitPagerAdapter(supportFragmentManager, schoolbook, textbook, homeworks, choseCoursewares, coursewareUnitModules, unitCoursewares)

            (viewPager.adapter as UnitPagerAdapter?)?.notifyDataSetChanged()
        }
    }

    fun isExamMode(): Boolean {
        return examMode
    }

    inner class UnitPagerAdapter(fm: FragmentManager, private val schoolbook: Schoolbook, private val textbook: Textbook, private val homeworks: List<Courseware>, private val choseCoursewares: ArrayList<CoursewareSelection>,
                                 private val displayUnitModules: List<UnitModule>, private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>) : FragmentPagerAdapter(fm) {
        private val generation = ++pagerGeneration

        override fun getItemId(position: Int): Long {
            // Generation 2 at position 3 gives (2 shl 32) + 3 = 8589934595. FragmentPagerAdapter
            // tags its fragments by item id, so a new generation yields new ids and fresh
            // fragments instead of reusing ones holding old data.
            return (generation shl 32) + position
        }
        override fun getCount(): Int {
            return displayUnitModules.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return displayUnitModules[position].name
        }

        override fun getItem(position: Int): Fragment {
            return TextbookUnitFragment.factory.newInstance(displayUnitModules[position], schoolbook, textbook, homeworks, choseCoursewares, coursewaresMapping, isExamMode())
        }
    }

    override fun onRefresh() {
        loadData()
    }

    fun loadData() {
        // zip emits only once both requests have emitted; the string result is ignored and the
        // useful work is storing both lists.
        Observable.zip(fetchCoursewares(), fetchHomeworks(), object : BiFunction<List<Courseware2>, List<Courseware>, String> {
            override fun apply(coursewares: List<Courseware2>, homeworks: List<Courseware>): String {
                this@PublishTextbookUnitTextActivity.coursewares = coursewares
                this@PublishTextbookUnitTextActivity.homeworks = homeworks
                return ""
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    renderContent()
                }, Consumer {
                    swipeRefreshLayout.isRefreshing = false
                    alertError(it)
                })
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
        val query = TeacherCoursewaresQuery()
        query.initRequest()
        query.setFilter(filter)
        query.setTagList(filterUnit?.tagList)
        query.setTextbookId(textbook.id)
        // Exam mode restricts the query to the "TestPaper" type.
        if (examMode) {
            query.setType("TestPaper")
        }
        // Both requests are capped at 400 results.
        query.setLimit(400)
        return executeRequest(query)
    }

    fun fetchHomeworks(): Observable<ArrayList<Courseware>> {
        val homeworkRequest = HomeworkList()
        homeworkRequest.fetch()
        homeworkRequest.setClazzId(clazz.id)
        homeworkRequest.setFilter(filter)
        homeworkRequest.setTagList(filterUnit?.tagList)
        homeworkRequest.setTextbookId(textbook.id)
        homeworkRequest.setLimit(400)
        return executeRequest(homeworkRequest)
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        filterUnit = intent.getSerializableExtra("filterUnit") as? CoursewareTagSource
        // A missing or mistyped extra gives an empty list, which leaves tabbed mode with no tabs.
        unitModules = intent.getSerializableExtra("unitModules") as? MutableList<UnitModule> ?: ArrayList()
        examMode = intent.getBooleanExtra("isExamMode", false)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is shown after the view is laid out, then the first load starts as
        // if pulled.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        // Shows the summary of the incoming selection before any data arrives.
        showSelectedSummary(choseCoursewares)
    }

    override fun onBackPressed() {
        val it = Intent()
        it.putExtra("choseCoursewares", choseCoursewares);
        // The current selection goes back to the caller under this result code before the activity
        // finishes.
        setResult(PublishCoursewareContainerActivity.choseCoursewaresResultCode, it)
        super.onBackPressed()
    }
}
