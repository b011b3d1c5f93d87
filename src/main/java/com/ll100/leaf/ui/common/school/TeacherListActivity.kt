/*
 * Lists the teachers of one class in a pull-to-refresh view, reusing the student list layout.
 * loadData reads the class from the intent and posts the first refresh. onRefresh chooses a
 * request by account type and passes the result to showTeacherships, which installs a fresh
 * adapter. The spinner is cleared after the request succeeds or fails, and errors are shown
 * through alertError.
 */
package com.ll100.leaf.ui.common.school

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClazzTeachershipsRequest
import com.ll100.leaf.client.StudentClazzTeachershipsRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Teachership
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import java.util.ArrayList

@ActivityLayout(R.layout.activity_studentship_list)
class TeacherListActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * These IDs come from the shared studentship list layout named in the annotation.
   */
  val accountListView: RecyclerView by bindView(R.id.studentship_list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  /**
   * Set in loadData from the intent before any request reads clazz.id; the cast throws if the
   * extra is missing.
   */
  lateinit var clazz: Clazz

  /**
   * Replaces the adapter rather than updating it, so each refresh redraws the whole list.
   */
  private fun showTeacherships(teacherships: List<Teachership>) {
    val teacherListAdapter = TeacherListAdapter(teacherships, this)
    accountListView.adapter = teacherListAdapter
  }

  fun fetchTeacherships(): Observable<ArrayList<Teachership>> {
    val endpoint = ClazzTeachershipsRequest()
    endpoint.prepare()
    endpoint.setClazz(clazz.id)
    return executeRequest(endpoint)
  }

  override fun loadData(savedInstanceState: Bundle?) {
    clazz = intent.getSerializableExtra("clazz") as Clazz
    this.setActionBarTitle("老师列表")
    this.setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    accountListView.layoutManager = LinearLayoutManager(this)
    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting waits until the view is attached so the spinner is visible during the first load.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    // Teacher accounts use fetchTeacherships, and all other accounts use fetchTeachershipsByClazz,
    // which sends a different request type for the same class id.
    if (currentAccount().isTeacher) {
      fetchTeacherships()
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false })
        .subscribe(Consumer<ArrayList<Teachership>> { teacherships -> showTeacherships(teacherships) }, Consumer<Throwable> { e -> alertError(e) })

    } else {
      fetchTeachershipsByClazz()
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false })
        .subscribe(Consumer<ArrayList<Teachership>> { teacherships -> showTeacherships(teacherships) }, Consumer<Throwable> { e -> alertError(e) })
    }
  }

  /**
   * Loader for non-teacher accounts.
   */
  fun fetchTeachershipsByClazz(): Observable<ArrayList<Teachership>> {
    val endpoint = StudentClazzTeachershipsRequest()
    endpoint.configureRequest()
    endpoint.setClazz(clazz.id)
    return executeRequest(endpoint)
  }
}
