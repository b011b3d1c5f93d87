/*
 * Drives the lesson-preparation tab in three steps. It loads the teacher's teacherships, then the
 * schoolbook of the chosen teachership, then that schoolbook's school textbooks for the
 * teachership's subject. Each step's success starts the next, and the last step or any failure
 * stops the spinner. The current teachership and schoolbook are kept, and are replaced through
 * results from the class switcher or the schoolbook picker. Opening a textbook packs the textbook,
 * the schoolbook and the class into a bucket and picks the screen from the textbook's lookupBy.
 */
package com.ll100.leaf.ui.teacher_taught

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.client.TeachershipSchoolbookRequest2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.student_taught.MoreTextbookAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * The teacher's "备课" (lesson preparation) tab: the textbooks of the current class's schoolbook.
 * The title switches the class (SwitchClazzActivity), the schoolbook row the schoolbook, and a
 * textbook opens the screen its lookupBy asks for, with the textbook, schoolbook and class in a
 * bucket.
 */
@ActivityLayout(R.layout.fragment_teacher_taught)
class TeacherTaughtFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  val clazzTextView: TextView by bindView(R.id.taught_clazz_text)
  val schoolbookLayout: RelativeLayout by bindView(R.id.taught_schoolbook_layout)
  val schoolbookTextView: TextView by bindView(R.id.taught_schoolbook_text)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.taught_swipe_layout)
  val recyclerView: RecyclerView by bindView(R.id.taught_textbooks_list)

  /**
   * All teacherships from the last load, searched when the class switcher returns a teachership
   * id.
   */
  private var teachershipInfos: List<TeachershipInfo> = listOf()
  private var teachershipInfo: TeachershipInfo? = null
  private var schoolbook: Schoolbook? = null
  /**
   * This exact list is shared with the adapter, so loadTextbooks changes it in place and notifies,
   * instead of making a new adapter.
   */
  private var textbooks: MutableList<Textbook> = mutableListOf()
  /**
   * Guards the first load, since onShow may run many times.
   */
  private var loadStarted = false

  companion object {
    /**
     * The request code that identifies the schoolbook picker's result in onActivityResult.
     */
    private val SCHOOLBOOK_REQUEST_CODE = 111
  }

  override fun setupViews() {
    recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
    recyclerView.adapter = MoreTextbookAdapter(userBaseActivity, textbooks) { openTextbook(it) }
    swipeRefreshLayout.setOnRefreshListener(this)
    clazzTextView.setOnClickListener {
      // Before any teachership is loaded, the title does nothing.
      val clazz = teachershipInfo?.clazz ?: return@setOnClickListener
      startActivityForResult(userBaseActivity.intentFor<SwitchClazzActivity>("clazzId" to clazz.id), SwitchClazzActivity.resultCode)
    }
    schoolbookLayout.setOnClickListener {
      val info = teachershipInfo ?: return@setOnClickListener
      // The current schoolbook (possibly null) and the subject are passed so the picker can start
      // from them.
      startActivityForResult(
        userBaseActivity.intentFor<SchoolbookV3Activity>("schoolbook" to schoolbook, "subjectId" to info.teachership.subjectId),
        SCHOOLBOOK_REQUEST_CODE
      )
    }
  }

  override fun onShow() {
    super.onShow()
    // The classes are loaded the first time the tab shows; later a pull reloads the textbooks.
    if (!loadStarted) {
      loadStarted = true
      swipeRefreshLayout.isRefreshing = true
      loadTeacherships()
    }
  }

  override fun onRefresh() {
    // With no teachership yet (the first load failed or the teacher has no class), a pull retries
    // the whole chain; otherwise it reloads only the textbooks.
    if (teachershipInfo == null) {
      loadTeacherships()
    } else {
      loadTextbooks()
    }
  }

  /**
   * The primary teachership is the default class; without one, the first of the teacher's.
   */
  private fun loadTeacherships() {
    userBaseActivity.executeRequest(MyTeachershipInfosRequest().apply { initRequest() })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ infos ->
        teachershipInfos = infos
        val primaryId = userBaseActivity.currentAccount().teacherExtra?.primaryTeachership?.id
        // With no primary teachership, primaryId is null, nothing matches, and the first
        // teachership is used.
        val info = infos.firstOrNull { it.teachership.id == primaryId } ?: infos.firstOrNull()
        // An empty list leaves teachershipInfo null, so the next pull tries again.
        if (info == null) {
          swipeRefreshLayout.isRefreshing = false
          clazzTextView.text = "备课"
          userBaseActivity.alertDialog("您尚未加入班级")
        } else {
          selectTeachership(info)
        }
      }, {
        swipeRefreshLayout.isRefreshing = false
        userBaseActivity.alertError(it)
      })
  }

  private fun selectTeachership(info: TeachershipInfo) {
    teachershipInfo = info
    val primarySchool = userBaseActivity.currentAccount().teacherExtra?.primarySchool
    clazzTextView.text = "${info.clazz.displayName(primarySchool)} · ${info.teachership.subjectName}"
    // The spinner stays on across the schoolbook request and is cleared by loadTextbooks or by an
    // error.
    swipeRefreshLayout.isRefreshing = true
    val request = TeachershipSchoolbookRequest2()
    request.loadSchoolbook()
    request.setTeachership(info.teachership.id)
    userBaseActivity.executeRequest(request)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        selectSchoolbook(it)
      }, {
        swipeRefreshLayout.isRefreshing = false
        userBaseActivity.alertError(it)
      })
  }

  private fun selectSchoolbook(schoolbook: Schoolbook) {
    this.schoolbook = schoolbook
    schoolbookTextView.text = schoolbook.fullname
    loadTextbooks()
  }

  private fun loadTextbooks() {
    val schoolbook = this.schoolbook
    val info = this.teachershipInfo
    // Either value may still be missing, for example after a failed step; the spinner is stopped
    // and nothing is requested.
    if (schoolbook == null || info == null) {
      swipeRefreshLayout.isRefreshing = false
      return
    }
    val request = TeacherTextbookSearchRequest()
    request.configureRequest()
    // Only the school's textbooks for this subject and schoolbook are requested.
    request.setFilter("school")
    request.setSubjectId(info.teachership.subjectId)
    request.setSchoolbookId(schoolbook.id)
    userBaseActivity.executeRequest(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({
        textbooks.clear()
        textbooks.addAll(it)
        recyclerView.adapter?.notifyDataSetChanged()
      }, {
        userBaseActivity.alertError(it)
      })
  }

  /**
   * "unit" and "unit_text" textbooks are browsed by unit, "grouping" ones by grouping, and the
   * rest as one list of coursewares.
   */
  private fun openTextbook(textbook: Textbook) {
    // Without a teachership there is no class to pass, so the tap is ignored.
    val info = teachershipInfo ?: return
    val bucket = userBaseActivity.bucketManager.create()
    bucket.put("textbook", textbook)
    bucket.put("schoolbook", schoolbook)
    bucket.put("clazz", info.clazz)
    // The bucket's pairs become the intent extras of whichever screen is chosen below.
    val pairs = bucket.toPairs()
    val intent = when (textbook.lookupBy) {
      "unit" -> userBaseActivity.intentFor<TextbookByUnitActivity>(*pairs)
      "unit_text" -> userBaseActivity.intentFor<TextbookByUnitTextActivity>(*pairs)
      "grouping" -> userBaseActivity.intentFor<TextbookByGroupingActivity>(*pairs)
      else -> userBaseActivity.intentFor<TextbookByCoursewareActivity>(*pairs)
    }
    startActivity(intent)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only the result code is checked here; a missing id reads as 0, matches no teachership, and
    // nothing changes.
    if (resultCode == SwitchClazzActivity.resultCode && data != null) {
      val teachershipId = data.getLongExtra("teachershipId", 0)
      teachershipInfos.firstOrNull { it.teachership.id == teachershipId }?.let { selectTeachership(it) }
    }
    // Only a confirmed pick from the schoolbook screen replaces the schoolbook, which reloads the
    // textbooks and turns the spinner on.
    if (requestCode == SCHOOLBOOK_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
      swipeRefreshLayout.isRefreshing = true
      selectSchoolbook(data.getSerializableExtra("schoolbook") as Schoolbook)
    }
  }
}
