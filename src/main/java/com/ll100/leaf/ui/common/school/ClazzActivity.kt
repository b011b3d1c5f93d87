/*
 * Shows one class's detail screen for a teacher or a student account, using the Clazz passed in
 * the "clazz" intent extra. loadData fills the title and optional school subtitle, then
 * loadClazzData fetches teacherships and notices together. Once both arrive, they are stored in
 * the teacherships and notices fields. The notice list is then redrawn from them, and the
 * student-list entry is wired up to read them. Returning from the notice create, list or detail
 * screens with a matching result code runs loadClazzData again.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.client.StudentClazzNoticesRequest
import com.ll100.leaf.client.StudentClazzTeachershipsRequest
import com.ll100.leaf.client.TeacherClazzNoticesRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticeAdapter
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity

import com.ll100.common.layout.ActivityLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import org.jetbrains.anko.intentFor

import kotterknife.bindView

@ActivityLayout(R.layout.activity_teacher_clazz_detail)
class ClazzActivity : BaseActivity3() {

  companion object {
    /**
     * Used as the request code when opening CreateNoticeActivity, and also as one of the result
     * codes that trigger a reload in onActivityResult.
     */
    val refreshCode = 105
  }

  lateinit var account: Account
  var notices: List<ExpirableNotice> = arrayListOf()
  /**
   * Teacher accounts refill this list in place on each load; student accounts replace it with the
   * list returned by the request.
   */
  var teacherships: MutableList<Teachership> = arrayListOf()

  lateinit var clazz: Clazz

  // 查看班级详情
  val studentShipsRelativeLayout by bindView<RelativeLayout>(R.id.teacher_clazz_detail_clazz_item_students)
  val teacherShipsRelativeLayout by bindView<RelativeLayout>(R.id.teacher_clazz_detail_clazz_item_teachers)
  val createNoticeLayout by bindView<LinearLayout>(R.id.clazz_detail_create_notice_layout)
  val noticesRecycle by bindView<RecyclerView>(R.id.clazz_detail_notices_recycle_view)
  val noNoticeLayout by bindView<FrameLayout>(R.id.clazz_detail_notices_layout)
  val totalNoticeTextView by bindView<TextView>(R.id.clazz_detail_notices_total)
  val secondaryTitle by bindView<TextView>(R.id.secondary_title)

  override fun loadData(savedInstanceState: Bundle?) {

    val intent = getIntent()
    account = currentAccount()
    clazz = intent.getSerializableExtra("clazz") as Clazz
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    loadClazzData()

    if (currentAccount().isTeacher) {
      val teacher = account.teacherExtra
      setToolbarTitle(clazz.fullname)
      // Throws if the teacher account has no teacherExtra. A missing primary school yields a null
      // id, so the subtitle also appears whenever clazz.schoolId is non-null.
      if (teacher!!.primarySchool?.id != clazz.schoolId) {
        secondaryTitle.visibility = View.VISIBLE
        secondaryTitle.text = clazz.schoolName
      }
      createNoticeLayout.visibility = View.VISIBLE
      // Only teachers see the create-notice entry; its result comes back through onActivityResult.
      createNoticeLayout.setOnClickListener { startActivityForResult(intentFor<CreateNoticeActivity>("clazz" to clazz), refreshCode) }

    } else {
      val student = account.studentExtra
      // Throws if the student account has no studentExtra; the subtitle rule is the same as for
      // teachers.
      if (student!!.primarySchool?.id != clazz.schoolId) {
        secondaryTitle.visibility = View.VISIBLE
        secondaryTitle.text = clazz.schoolName
      }
      setToolbarTitle(clazz.fullname)

    }

    teacherShipsRelativeLayout.setOnClickListener {
      val teacherActivity  = Intent(this, TeacherListActivity::class.java)
      teacherActivity.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
      teacherActivity.putExtra("clazz",clazz)
      startActivity(teacherActivity)
    }

  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // The check is on resultCode, not requestCode. A returning screen must set one of these three
    // values as its result for the data to be reloaded.
    if (resultCode == refreshCode || resultCode == MainContainerFragment.REQUEST_CODES.requestCode || resultCode == NoticesDetailActivity.requestCode) {
      loadClazzData()
    }

  }

  private fun setupNoticesView() {
    // A new adapter is built on every load from the current notices field, and tapping an item
    // opens its detail screen.
    val noticeAdapter = NoticeAdapter(notices, this) { notice -> this.openNoticeDetail(notice) }
    if (notices.isEmpty()) {
      noNoticeLayout.visibility = View.VISIBLE
      noticesRecycle.visibility = View.GONE
    } else {
      noNoticeLayout.visibility = View.GONE
      noticesRecycle.visibility = View.VISIBLE
    }

    // The list itself never accepts vertical scrolling; all items are laid out in one column.
    noticesRecycle.layoutManager = object : LinearLayoutManager(this) {
      override fun canScrollVertically(): Boolean {
        return false
      }
    }
    noticesRecycle.adapter = noticeAdapter
    totalNoticeTextView.setOnClickListener {
      startActivityForResult(intentFor<NoticesListActivity>("clazz" to clazz), MainContainerFragment.REQUEST_CODES.requestCode)


    }
  }

  private fun openStudentList() {
    val studentActivity  = Intent(this, StudentListActivity::class.java)
    studentActivity.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
    studentActivity.putExtra("clazz", clazz)

    if (currentAccount().isTeacher) {
      // Yields null when no loaded teachership has this class's id, and that null is then put into
      // the extra.
      val teachership = teacherships.find { it.clazzId == clazz.id }
      studentActivity.putExtra("teachership", teachership)
    }

    startActivity(studentActivity)
  }

  private fun openNoticeDetail(notice: ExpirableNotice) {
    startActivityForResult(intentFor<NoticesDetailActivity>("notice" to notice, "clazz" to clazz), MainContainerFragment.REQUEST_CODES.requestCode)

  }

  private fun loadClazzData() {
    showProgress("加载中.....")

    // zip emits only after both requests emit. The combiner stores both results, and its "OK"
    // value is ignored by the subscriber. If either request fails, the error consumer runs instead
    // and neither field is updated by this load.
    var observable = if (currentAccount().isTeacher) Observable.zip(requestTeacherExtras(), requestTeacherNotices(),
        BiFunction { teacherExtrasList: ArrayList<TeachershipInfo>, teacherNotices: ArrayList<ExpirableNotice> ->
          teacherships.clear()
          teacherships.addAll(teacherExtrasList.map { it.teachership })
          notices = teacherNotices
          "OK"
        }) else Observable.zip(requestClazzTeacherships(), requestNotices(),
        BiFunction { teacherships: ArrayList<Teachership>, notices: ArrayList<ExpirableNotice> ->
          this@ClazzActivity.teacherships = teacherships
          this@ClazzActivity.notices = notices
          "OK"
        })

    observable.observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer {
          dismissCurrentDialog()
          this.setupNoticesView()
          // The student-list click is wired only after a successful load, so openStudentList never
          // reads teacherships before they are filled. Each reload sets the listener again.
          studentShipsRelativeLayout.setOnClickListener { this.openStudentList() }
        }, Consumer { error ->
          dismissCurrentDialog()
          alertError(error)
        })
  }

  fun requestNotices(): Observable<ArrayList<ExpirableNotice>> {
    val request = StudentClazzNoticesRequest()
    request.configureRequest()
    request.setClazz(clazz.id)
    request.applyAvailableFilter()
    return executeRequest(request)
  }

  fun requestClazzTeacherships(): Observable<ArrayList<Teachership>> {
    val request = StudentClazzTeachershipsRequest()
    request.configureRequest()
    request.setClazz(clazz.id)
    return executeRequest(request)
  }

  fun requestTeacherNotices(): Observable<ArrayList<ExpirableNotice>> {
    val request = TeacherClazzNoticesRequest()
    request.configureRequest()
    request.setClazz(clazz.id)
    request.applyAvailableFilter()
    return executeRequest(request)
  }

  fun requestTeacherExtras(): Observable<ArrayList<TeachershipInfo>> {
    val request = MyTeachershipInfosRequest()
    // Unlike the other requests, no class id is set here. The result may cover other classes, and
    // openStudentList picks the entry whose clazzId matches.
    request.initRequest()
    return executeRequest(request)
  }


}
