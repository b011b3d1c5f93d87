package com.ll100.leaf.ui.common.school

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClazzTeachershipsRequest
import com.ll100.leaf.client.StudentClazzTeachershipsRequest
import com.ll100.leaf.model.Student3
import com.ll100.leaf.model.Teachership
import h.a.i_2
import java.util.ArrayList

/**
 * Reuses the studentship list layout, so the view ids below come from it.
 */
@g.m.a.a(R.layout.activity_studentship_list)
class TeacherListActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  val accountListView: RecyclerView by i.a.f(this, R.id.studentship_list)
  val swipeRefreshLayout: SwipeRefreshLayout by i.a.f(this, R.id.swipe_refresh_layout)
  lateinit var clazz: Student3

  /**
   * Each refresh replaces the adapter wholesale with the fetched list.
   */
  private fun showTeacherships(teacherships: List<Teachership>) {
    val teacherListAdapter = TeacherListAdapter(teacherships, this)
    accountListView.adapter = teacherListAdapter
  }

  fun fetchTeacherships(): i_2<ArrayList<Teachership>> {
    val endpoint = ClazzTeachershipsRequest()
    endpoint.fetchTeacherships()
    endpoint.setClazz(clazz.id)
    return executeRequest(endpoint)
  }

  override fun initView(savedInstanceState: Bundle?) {
    // Required extra: a missing or differently typed clazz throws here.
    clazz = intent.getSerializableExtra("clazz") as Student3
    this.setActionBarTitle("老师列表")
    this.setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    accountListView.layoutManager = LinearLayoutManager(this)
    swipeRefreshLayout.setOnRefreshListener(this)
    // Deferred with post so the first load starts after initView returns.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = false
      onRefresh()
    }
  }

  override fun onRefresh() {
    // Teachers query ClazzTeachershipsRequest, and everyone else uses
    // StudentClazzTeachershipsRequest.
    if (currentUser().isTeacher) {
      fetchTeacherships()
        .T(h.a.r.c.a.a())
        .w(h.a.t.a { swipeRefreshLayout.isRefreshing = false })
        .j0(h.a.t.d_2<ArrayList<Teachership>> { teacherships -> showTeacherships(teacherships) }, h.a.t.d_2<Throwable> { e -> alertError(e) })

    } else {
      fetchTeachershipsByClazz()
        .T(h.a.r.c.a.a())
        .w(h.a.t.a { swipeRefreshLayout.isRefreshing = false })
        .j0(h.a.t.d_2<ArrayList<Teachership>> { teacherships -> showTeacherships(teacherships) }, h.a.t.d_2<Throwable> { e -> alertError(e) })
    }
  }

  fun fetchTeachershipsByClazz(): i_2<ArrayList<Teachership>> {
    val endpoint = StudentClazzTeachershipsRequest()
    endpoint.configureRequest()
    endpoint.setClazz(clazz.id)
    return executeRequest(endpoint)
  }
}
