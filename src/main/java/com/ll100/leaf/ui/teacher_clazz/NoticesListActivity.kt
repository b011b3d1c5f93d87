/*
 * Loads one class's notices, chooses the request by the signed-in account's role, and shows them
 * in a NoticeAdapter. The list is fetched on start, on a pull, and after any screen opened from
 * here returns. Each fetch builds a fresh adapter. Tapping a notice opens its detail for a result.
 * Leaving by back sets a result so the caller can reload.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.StudentClazzNoticesRequest
import com.ll100.leaf.client.TeacherClazzNoticesRequest
import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Every notice of one class ("clazz" extra), expired ones too, read as the class screen reads
 * them (the teacher's or the student's request). A notice opens its detail; coming back reloads
 * the list, and leaving reports ClazzActivity.refreshCode so the class screen reloads too.
 */
@ActivityLayout(R.layout.activity_broadcast_list)
class NoticesListActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  lateinit var clazz: Clazz
  val recyclerView: RecyclerView by bindView(R.id.broadcast_list_recycle)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_to_refresh_layout)

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    clazz = intent.getSerializableExtra("clazz") as Clazz
    setToolbarTitle("班级通知")
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    recyclerView.layoutManager = LinearLayoutManager(this)
    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the spinner turns on and the first load starts once the view is attached;
    // onRefresh never sets the spinner itself, so each caller does.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  private fun requestNotices(): Observable<ArrayList<ExpirableNotice>> {
    // The role is read on every call, so a refresh follows the current account; both branches send
    // only the class id and return the same list type.
    if (currentAccount().isTeacher) {
      val request = TeacherClazzNoticesRequest()
      request.configureRequest()
      request.setClazz(clazz.id)
      return executeRequest(request)
    }
    val request = StudentClazzNoticesRequest()
    request.configureRequest()
    request.setClazz(clazz.id)
    return executeRequest(request)
  }

  /**
   * doFinally stops the spinner after success or failure, and a failure only shows an alert,
   * leaving the previous list in place.
   */
  override fun onRefresh() {
    requestNotices()
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ bindNotices(it) }, { alertError(it) })
  }

  private fun bindNotices(notices: List<ExpirableNotice>) {
    // Opened for a result only so the return triggers onActivityResult; the notice and class
    // travel as extras.
    val adapter = NoticeAdapter(notices, this) { notice ->
      startActivityForResult(intentFor<NoticesDetailActivity>("notice" to notice, "clazz" to clazz), NoticesDetailActivity.requestCode)
    }
    // The empty view is attached only to an adapter built for an empty list.
    if (notices.isEmpty()) {
      adapter.setEmptyView(layoutInflater.inflate(R.layout.filter_empty_notice_view, recyclerView.parent as ViewGroup, false))
    }
    recyclerView.adapter = adapter
  }

  /**
   * Any returning result reloads the list, whatever its request or result code, so edits or
   * deletions in the detail show up here.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    swipeRefreshLayout.isRefreshing = true
    onRefresh()
  }

  /**
   * The refresh code is reported only on a back press; a finish by other means sets no result
   * here.
   */
  override fun onBackPressed() {
    setResult(ClazzActivity.refreshCode)
    super.onBackPressed()
  }
}
