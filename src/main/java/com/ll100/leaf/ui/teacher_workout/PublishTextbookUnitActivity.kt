/*
 * Loads a textbook's coursewares and the class's homeworks in parallel, then shows them in one of
 * two modes. When a filterUnit extra is given, a RecyclerView lists that unit, plus an extra
 * section for chosen coursewares of this textbook that the query did not return. Otherwise, the
 * unit modules from the intent become tabs, keeping only modules whose unit tags match at least
 * one courseware; a unit-id-to-coursewares map is built for the page fragments. pagerGeneration
 * gives every new UnitPagerAdapter distinct item ids, so pages built from older data are not
 * reused. Selections live in the inherited choseCoursewares and are returned on back press.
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
import com.ll100.leaf.client.HomeworkList
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.CoursewareTagSource
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.activity_publish_unit)
class PublishTextbookUnitActivity : TextbookWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener, ActionListener {

    private var filterUnit: CoursewareTagSource? = null
    lateinit var coursewares: List<Courseware2>
    lateinit var homeworks: List<Courseware>
    private var examMode: Boolean = false
    private var unitModules: List<UnitModule> = ArrayList()
    /**
     * Incremented once per UnitPagerAdapter built; used as the high part of its item ids.
     */
    private var pagerGeneration: Long = 0L

    /**
     * The activity passes itself to CoursewareUnitAdapter as this listener; a call redraws the
     * whole list.
     */
    override fun onAction() {
        recycler.adapter?.notifyDataSetChanged()
    }

    fun showCoursewares() {
        swipeRefreshLayout.isRefreshing = false

        val chosedCoursewares = choseCoursewares.map { it.courseware }
        // Chosen coursewares of this textbook that are not in the loaded list
        val unusedCoursewares = choseCoursewares.filter { choose -> choose.textbookId == textbook.id }
            .filter { choose ->
                coursewares.firstOrNull { cw -> cw.id == choose.courseware.id } == null }
            .map { choose -> choose.courseware }

        // Filter mode: chosen coursewares with ids 5 and 7 whose textbookId matches, against a
        // loaded list holding only 5, give an extra section holding 7. All loaded coursewares are
        // keyed under the filter unit's id.
        filterUnit?.let {
            val displayUnitModules = arrayListOf(it)
            if (unusedCoursewares.isNotEmpty()) {
                val unusedUnitModule = CoursewareTagSource("已选择的其它单元课件")
                displayUnitModules.add(unusedUnitModule)
            }
            recycleContainerView.visibility = View.VISIBLE
            containerLayout.visibility = View.GONE
            // The callback replaces choseCoursewares with the adapter's updated list and redraws
            // the summary.
            recycler.adapter = CoursewareUnitAdapter(this, displayUnitModules, schoolbook, textbook, mutableMapOf(it.id to coursewares), unusedCoursewares.distinct(), homeworks, choseCoursewares, examMode, this) {
                choseCoursewares = it
                showSelectedSummary(choseCoursewares)
            }
        } ?: run {
            recycleContainerView.visibility = View.GONE
            containerLayout.visibility = View.VISIBLE

            tabLayout.setupWithViewPager(viewPager)

            // Maps unit id to coursewares across all modules. It is filled as a side effect of the
            // filter below, and a courseware can sit under several units.
            val mapping = HashMap<Long, ArrayList<Courseware2>>()

            // Keep only unit modules that have at least one courseware tagged with one of their units
            val displayUnitModules = unitModules.filter { unitModule ->
                var existed = false
                val units = unitModule.units
                // Pairs each tag with its unit. For example, unit 10 tagged [a, b] and unit 11
                // tagged [b] give a→[10] and b→[10, 11], so a courseware tagged b is added under
                // both 10 and 11.
                val tags = units.flatMap { unit -> unit.tagList.map { it to unit.id } }
                val tagMapping = tags.groupBy({ it.first }, { it.second })

                coursewares.forEach { courseware ->
                    val unitIds = courseware.tagList.mapNotNull { tagMapping[it] }.flatten()

                    if (unitIds.isNotEmpty()) {
                        // map is used only for its side effect of filling mapping.
                        unitIds.map {
                            var elements = mapping.getOrPut(it) { ArrayList() }
                            elements.add(courseware)
                            existed = true
                        }
                    }
                }

                // A module gets a tab only when at least one of its units matched some courseware.
                existed
            }
            viewPager.adapter =
                UnitPagerAdapter(supportFragmentManager,
                    schoolbook,
                    textbook,
                    homeworks,
                    choseCoursewares,
                    displayUnitModules,
                    mapping
                )
           viewPager.adapter?.notifyDataSetChanged()
        }
    }

    fun isExamMode(): Boolean {
        return examMode
    }

    fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        var coursewaresQuery = TeacherCoursewaresQuery()
        coursewaresQuery.initRequest()
        coursewaresQuery.setSchoolbookId(schoolbook.id)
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
        usingHomeworksQuery.setClazzId(clazz.id)
        usingHomeworksQuery.setFilter(filter)
        val tagList = filterUnit?.tagList
        usingHomeworksQuery.setTagList(tagList)
        usingHomeworksQuery.setTextbookId(textbook.id)
        usingHomeworksQuery.setLimit(400)

        return executeRequest(usingHomeworksQuery)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this@PublishTextbookUnitActivity, R.color.default_background_color))

        filterUnit = intent.getSerializableExtra("filterUnit") as? CoursewareTagSource
        // When the extra is missing, the list is empty and the unfiltered mode shows no tabs.
        unitModules = (intent.getSerializableExtra("unitModules") as? MutableList<UnitModule>) ?: ArrayList()
        examMode = intent.getBooleanExtra("isExamMode", false)

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        showSelectedSummary(choseCoursewares)
    }

    /**
     * Delegates to the no-argument loadData overload, not to loadData(Bundle?), so the intent
     * extras are not read again.
     */
    override fun onRefresh() { loadData() }

    fun loadData() {
        // zip emits only after both requests succeed; the combiner just stores the two lists, and
        // its "" result is ignored.
        Observable.zip(requestCoursewares(), requestHomeworks(), BiFunction { coursewares: ArrayList<Courseware2>, usingHomeworks: ArrayList<Courseware> ->
            this.coursewares = coursewares
            this.homeworks = usingHomeworks
            return@BiFunction ""
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
        { showCoursewares() },
        {
            swipeRefreshLayout.isRefreshing = false
            this.alertError(it)
        }
        )
    }

    inner class UnitPagerAdapter(
        fm: FragmentManager,
        private val schoolbook: Schoolbook,
        private val textbook: Textbook,
        private val homeworks: List<Courseware>,
        private val choseCoursewares: ArrayList<CoursewareSelection>,
        private val displayUnitModules: List<UnitModule>,
        private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>
    ) : FragmentPagerAdapter(fm) {

        /**
         * Because this is an inner class, the increment updates the activity's counter each time
         * an adapter is constructed.
         */
        private val generation: Long = ++pagerGeneration

        override fun getCount(): Int {
            return displayUnitModules.count()
        }

        override fun getItemId(position: Int): Long {
            // For example, generation 2 and position 1 give 2·2³² + 1 = 8589934593.
            // FragmentPagerAdapter looks up existing fragments by item id, so a new generation
            // makes getItem build fresh pages after a refresh.
            return (generation shl 32) + position
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return displayUnitModules[position].name
        }

        override fun getItem(position: Int): Fragment {
            // Each page gets the whole unit-id mapping together with its own module.
            return TextbookUnitFragment.factory.newInstance(displayUnitModules[position], schoolbook, textbook, homeworks, choseCoursewares, coursewaresMapping, isExamMode())
        }
    }

    /**
     * setResult must come before super.onBackPressed so the selections reach the caller.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.resultCode, data)
        super.onBackPressed()
    }
}
