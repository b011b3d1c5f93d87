/*
 * Loads a schoolbook's unit modules first, then its unit texts, the textbook's coursewares and the
 * class's published homeworks, and shows one tab per unit module that matches at least one
 * courseware. Each refresh stores the results in the activity's fields, and renderPages then
 * builds tag-based mappings and a fresh UnitPagerAdapter. When a unit text is picked in a page
 * fragment, the fragment calls back into the adapter's selectUnitText. That method opens the
 * single matching courseware, or lists the choices in a dialog.
 */
package com.ll100.leaf.ui.teacher_taught

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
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
import com.ll100.leaf.client.TeacherSchoolbookUnitTextsRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitText
import com.ll100.leaf.model.UnitModule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_unit_text)
class TextbookByUnitTextActivity : StudyTextbookFragment(), SwipeRefreshLayout.OnRefreshListener {
  override fun onRefresh() {
    loadData()
  }

  val tabLayout by lazy { findViewById<TabLayout>(R.id.text_tab_layout) }
  val viewPager by lazy { findViewById<ViewPager>(R.id.text_viewpager) }
  val dividerView by lazy { findViewById<View>(R.id.divider_view) }
  /**
   * Index of the selected tab, updated by the page listener, so that renderPages can restore it
   * after a refresh.
   */
  var currentPage = 0
  /**
   * Incremented once per UnitPagerAdapter created and read by that adapter's item ids.
   */
  private var adapterGeneration = 0L

  var unitModules: ArrayList<UnitModule> = arrayListOf()
  var coursewares: ArrayList<Courseware2> = arrayListOf()
  var publishedHomeworks: ArrayList<Courseware> = arrayListOf()
  var unitTexts: ArrayList<UnitText> = arrayListOf()

  inner class UnitPagerAdapter(fm: FragmentManager, private val unitModules: List<UnitModule>, private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>, private val unitTexts: ArrayList<UnitText>, val homeworkMapping: Map<Long, List<Courseware>>) : FragmentPagerAdapter(fm) {
    private val generation = ++adapterGeneration

    override fun getCount(): Int = unitModules.size

    // Packs the adapter generation into the upper 32 bits; for example, generation 2 at position 3
    // gives 8589934595. Because FragmentPagerAdapter tags its fragments by item id, each new
    // adapter gets new fragments instead of reusing ones built from older data.
    override fun getItemId(position: Int): Long = (generation shl 32) + position

    override fun getPageTitle(position: Int): CharSequence? {
      return unitModules[position].name
    }

    fun selectUnitText(unitText: UnitText) {
      // Coursewares are keyed by unit id; a unit with no entry yields an empty list.
      val coursewares = coursewaresMapping[unitText.unitId] ?: arrayListOf()

      // Keeps the unit's coursewares whose unitTextCode equals the text's code. Each is labelled
      // with partitionName, or name when that is null, plus a VIP marker and an already-assigned
      // marker when a homework exists for it.
      val coursewareItems = coursewares.filter { it.unitTextCode == unitText.code }.map { courseware ->
        val homeworkSuffix = if (homeworkMapping[courseware.id] != null) " (已布置)" else ""
        val vipSuffix = if ("vip" in courseware.teacherBadges) " [VIP]" else ""
        return@map courseware to ((courseware.partitionName ?: courseware.name) + vipSuffix + homeworkSuffix)
      }

      // Exactly one match opens directly; any other count goes through the list dialog.
      if (coursewareItems.size == 1) {
        val (courseware, _) = coursewareItems.first()
        var homeworks = homeworkMapping[courseware.id] ?: arrayListOf()

        openCourseware(textbook, courseware, schoolbook, homeworks)
      } else {
        AlertDialog.Builder(this@TextbookByUnitTextActivity).setItems(coursewareItems.map { it.second }.toTypedArray()) { _, index ->
          val (courseware, _) = coursewareItems[index]
          var homeworks = homeworkMapping[courseware.id] ?: arrayListOf()

          openCourseware(textbook, courseware, schoolbook, homeworks)
        }.show()
      }
    }

    override fun getItem(position: Int): Fragment {
      val unitModule = unitModules[position]

      // Narrows every mapping to this module's unit ids, so each page only receives its own data.
      val filterIds = unitModule.units.map { it.id }
      val filterCoursewaresMapping = coursewaresMapping.filter { it.key in filterIds }
      val filterUnitTexts = unitTexts.filter { it.unitId in filterIds }
      // Flattens the courseware ids of all matched units into one list, used to pick this page's
      // homeworks.
      val filterCoursewares = filterCoursewaresMapping.map { entry -> entry.value.map { it.id } }.fold(arrayListOf<Long>()) { a, b -> a.addAll(b); a }
      val filterPublishedHomeworks = homeworkMapping.filter { it.key in filterCoursewares }

      // The page data goes through the bucket builder; the click callback routes back to
      // selectUnitText.
      val builder = bucketManager.create()
      builder.put("unitModule", unitModule)
      builder.put("filterUnitTexts", filterUnitTexts)
      builder.put("coursewaresMapping", filterCoursewaresMapping)
      builder.put("homeworkMapping", filterPublishedHomeworks)

      return TextbookByUnitTextFragment.newInstance(builder) { unitText ->
        selectUnitText(unitText)
      }
    }
  }

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    setStatusBarColor(ContextCompat.getColor(this@TextbookByUnitTextActivity, R.color.default_background_color))
    updateBottomPadding(viewPager)

    swipeRefreshLayout.setOnRefreshListener(this@TextbookByUnitTextActivity)

    // Posting delays the spinner and the first load until the layout has been attached.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  fun loadData() {
    // Unit modules are fetched first. Zip then waits until texts, coursewares and homeworks have
    // each emitted, and stores all three before a single value is passed on.
    requestUnitModules().flatMap { currentUnitModules ->
      unitModules = currentUnitModules

      Observable.zip(
        requestUnitTexts(),
        requestCoursewares(),
        requestPublishedHomeworks(),
        Function3<ArrayList<UnitText>, ArrayList<Courseware2>, ArrayList<Courseware>, String> { currentUnitTexts, currentCoursewares, currentHomeworks ->
          unitTexts = currentUnitTexts
          coursewares = currentCoursewares
          publishedHomeworks = currentHomeworks
          return@Function3 "OK"
        }
      )
    }
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({
        // Runs on the main thread only after every request has succeeded; any failure skips
        // rendering and shows an alert.
        renderPages()
      }, { e ->
        alertError(e)
      })
  }

  fun renderPages() {
    // Homeworks count only when their courseware is among the loaded coursewares. Grouping by
    // courseware id makes the published count the number of distinct coursewares that have
    // homework.
    val studiedHomeworks = publishedHomeworks.filter { it.coursewareId in coursewares.map { it.id } }
    val studiedCoursewareMapping = studiedHomeworks.groupBy { it.coursewareId }
    textbookHeaderView.setPublishedCount(studiedCoursewareMapping.size)
    textbookHeaderView.setCoursewareCount(coursewares.size)

    // Maps a unit id to the coursewares that share at least one tag with that unit.
    val filteredUnitTextMapping = HashMap<Long, ArrayList<Courseware2>>()
    var filteredUnitModules = arrayListOf<UnitModule>()
    unitModules.forEach { unitModule ->
      // tag -> ids of the units in this module carrying that tag
      val filteredUnitTexts = unitModule.units.flatMap { unit ->
        unit.tagList.map { it to unit.id }
      }.groupBy({ it.first }, { it.second })

      // A module becomes a tab only if some courseware tag matches a tag on one of its units. For
      // example, unit 7 tagged "a" and a courseware tagged "a" add that courseware under 7 and
      // keep the module.
      var matched = false
      coursewares.forEach { courseware ->
        courseware.tagList.forEach { tag ->
          filteredUnitTexts[tag]?.forEach { unitId ->
            var cloudFiles = filteredUnitTextMapping[unitId] ?: arrayListOf()
            filteredUnitTextMapping[unitId] = cloudFiles
            // A courseware sharing several tags with a unit is still added only once.
            if (courseware !in cloudFiles) cloudFiles.add(courseware)

            matched = true
          }
        }
      }
      if (matched) filteredUnitModules.add(unitModule)
    }

    // Clearing first stops listeners from piling up across refreshes.
    viewPager.clearOnPageChangeListeners()
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
      override fun onPageSelected(position: Int) {
        currentPage = position
      }
    })
    tabLayout.setupWithViewPager(viewPager)
    // The homework mapping passed here is keyed by courseware id, which selectUnitText and getItem
    // rely on.
    viewPager.adapter = UnitPagerAdapter(supportFragmentManager, filteredUnitModules, filteredUnitTextMapping, unitTexts, studiedCoursewareMapping)
    viewPager.adapter?.notifyDataSetChanged()
    // Restores the previously selected tab on the new adapter.
    viewPager.setCurrentItem(currentPage)
  }

  fun requestUnitModules(): Observable<ArrayList<UnitModule>> {
    val unitModuleRequest = TeacherSchoolbookUnitModulesRequest()
    unitModuleRequest.configureRequest()
    // Both schoolbook requests are scoped by the schoolbook id.
    unitModuleRequest.setSchoolbook(schoolbook.id)
    return executeRequest(unitModuleRequest)
  }

  fun requestUnitTexts(): Observable<ArrayList<UnitText>> {
    val unitTextRequest = TeacherSchoolbookUnitTextsRequest()
    unitTextRequest.configureRequest()
    unitTextRequest.setSchoolbook(schoolbook.id)
    return executeRequest(unitTextRequest)
  }

  fun requestPublishedHomeworks(): Observable<ArrayList<Courseware>> {
    val query = HomeworkList()
    query.fetch()
    query.setClazzId(clazz.id)
    query.setTextbookId(textbook.id)
    // Results are capped at 400 per request.
    query.setLimit(400)
    return executeRequest(query)
  }

  fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
    val query = TeacherCoursewaresQuery()
    query.initRequest()
    query.setTextbookId(textbook.id)
    query.setLimit(400)

    return executeRequest(query)
  }
}
