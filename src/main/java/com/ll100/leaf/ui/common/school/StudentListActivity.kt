/*
 * Shows the students of one class in a pull-to-refresh list and opens a detail screen when a
 * student is tapped. onRefresh picks a loader by account type. A teacher with a teachership
 * fetches enrollments and subscriptions together, and anyone else fetches enrollments alone.
 * Either path stores the results in the studentships and subscriptions fields, then calls
 * setupAdapter on the main thread. Child screens report changes through onActivityResult, which
 * edits studentships in place and rebuilds the adapter, so the list updates without another fetch;
 * loadData must run first because every fetch reads clazz.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.StudentClazzStudentshipsRequest
import com.ll100.leaf.client.TeachershipSubscriptionsRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.ll100.leaf.utils.CompositeComparator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.startActivityForResult
import java.util.ArrayList
import java.util.HashMap

@ActivityLayout(R.layout.activity_studentship_list)
class StudentListActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  val accountListView: RecyclerView by bindView(R.id.studentship_list)
  val swipeRefreshLayout : SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  val rootView: CoordinatorLayout by bindView(R.id.root_view)
  /**
   * Optional and read from the intent. fetchSubscriptions dereferences it, so onRefresh takes the
   * subscription path only when it is non-null.
   */
  private var teachership: Teachership? = null

  lateinit var clazz: Clazz
  /**
   * Holds fetch order plus later additions. setupAdapter sorts a copy for display, so indexes into
   * this field do not match row positions.
   */
  var studentships = mutableListOf<ClassEnrollment>()
  /**
   * Filled only by the teacher branch of onRefresh; while empty, the adapter finds no subscription
   * for any row and hides the membership marker.
   */
  var subscriptions: List<Subscription> = ArrayList()

  // Result codes handled in onActivityResult
  companion object {
    // These are compared against resultCode, not requestCode, in onActivityResult, because the
    // detail screen is always launched with request code 0.
    val editStudentRequest = 102
    val removeStudentshipRequest = 103
    val updateStudentshipRequest = 104
  }

  /**
   * Replaces the adapter wholesale, so every change to studentships or subscriptions must be
   * followed by a call here to reach the screen.
   */
  private fun setupAdapter() {
    // This local shadows the field. The click listener below reads this sorted copy, so a tapped
    // position maps to the row actually shown.
    val studentships = studentships.sortedWith(CompositeComparator(MissingNumberComparator(), StudentNumberComparator(), StudentNameComparator()))
    val studentListAdapter = StudentListAdapter(studentships, subscriptions, this@StudentListActivity)
    accountListView.adapter = studentListAdapter

    // One map is shared by all clicks on this adapter; each click overwrites the same keys before
    // launching.
    val params = HashMap<String, Any?>()
    // Only teachers pass a teacherShip extra, and its value may still be null if the intent
    // carried none.
    if (currentAccount().isTeacher) {
      params.put("teacherShip", teachership)
    }
    studentListAdapter.setOnItemClickListener { _, _, position ->
      params.put("studentShip", studentships[position])
      params.put("clazz", clazz)
      // Null when no subscription has this student's id, for example on the non-teacher path where
      // subscriptions stays empty.
      params.put("subscription", subscriptions.firstOrNull{ it -> it.userId == studentships[position].student.id})
      startActivityForResult<StudentDetailActivity>(0, *params.toList().toTypedArray())

    }
  }

  /**
   * Enrollment loader used by the non-teacher branch of onRefresh.
   */
  fun fetchStudentships(): Observable<ArrayList<ClassEnrollment>> {
    val endpoint = StudentClazzStudentshipsRequest()
    endpoint.configureRequest()
    endpoint.setClazz(clazz.id)
    return executeRequest(endpoint)
  }

  /**
   * Used only by the teacher branch of onRefresh, zipped with fetchSubscriptions.
   */
  fun fetchStudentshipsByClazz(): Observable<ArrayList<ClassEnrollment>> {
    val endpoint = ClazzStudentshipsRequest()
    endpoint.prepare()
    endpoint.setClazz(clazz.id)
    return executeRequest(endpoint)
  }

  /**
   * Uses teachership with !!, so it is only called after onRefresh has checked teachership for
   * null.
   */
  fun fetchSubscriptions(): Observable<ArrayList<Subscription>> {
    val endpoint = TeachershipSubscriptionsRequest()
    endpoint.initRequest();
    endpoint.setTeachershipId(teachership!!.id)
    return executeRequest(endpoint)
  }

  override fun loadData(savedInstanceState: Bundle?) {
    // The intent must carry a Clazz under "clazz", or this cast throws. The teachership extra uses
    // a safe cast and may be absent.
    clazz = intent.getSerializableExtra("clazz") as Clazz
    teachership = intent.getSerializableExtra("teachership") as? Teachership

    this.setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    this.setActionBarTitle("学生列表")
    this.updateBottomPadding(rootView)

    accountListView.layoutManager = LinearLayoutManager(this)
    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers the first load until the view is attached, so the spinner shows; onRefresh
    // clears it when the load ends.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  /**
   * Each branch patches studentships locally and rebuilds the adapter. The checks are independent
   * tests of resultCode, and the base class still receives every result.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A newly added enrollment is appended, and the sort in setupAdapter moves it into place.
    if (resultCode == AddStudentActivity.addStudentshipRequest) {
      val studentship = data!!.getSerializableExtra("studentship") as ClassEnrollment
      studentships.add(studentship)
      setupAdapter()
    }

    if (resultCode == editStudentRequest) {
      val student = data!!.getSerializableExtra("student") as Student
      // Matches by student id. If no enrollment matches, the list is left as is, but the adapter
      // is still rebuilt.
      val studentship = studentships.find{ it -> it.student.id == student.id}
      if (studentship != null) {
        studentship.student = student
        studentships[studentships.indexOf(studentship)] = studentship
      }
      setupAdapter()
    }

    if (resultCode == updateStudentshipRequest) {
      val studentship = data!!.getSerializableExtra("studentship") as ClassEnrollment
      // Locates the entry through ClassEnrollment equality with the returned copy and replaces it.
      studentships[studentships.indexOf(studentship)] = studentship
      setupAdapter()
    }

    if (resultCode == removeStudentshipRequest) {
      val studentship = data!!.getSerializableExtra("studentship") as ClassEnrollment
      // Removes the first element equal to the returned enrollment; the list is unchanged if none
      // is equal.
      studentships.remove(studentship)
      setupAdapter()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onRefresh() {
    // Example: a teacher account opened without a teachership extra takes the else branch and gets
    // enrollments with no subscription data.
    if (currentAccount().isTeacher && teachership != null) {
      // Load studentships and subscriptions together before building the list
      Observable.zip(fetchStudentshipsByClazz(), fetchSubscriptions(), BiFunction<ArrayList<ClassEnrollment>, ArrayList<Subscription>, String> { studentships, subscriptions ->
        this@StudentListActivity.studentships = studentships
        // The subscriber ignores the string result. zip emits only after both requests have
        // produced a value, and a failure of either goes to alertError.
        this@StudentListActivity.subscriptions = subscriptions
        "OK"
      })
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false })
        .subscribe(Consumer<String> { setupAdapter() }, Consumer<Throwable> { e -> alertError(e) })
    } else {
      // doAfterTerminate clears the spinner after either success or error.
      fetchStudentships()
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false })
        .subscribe(Consumer<ArrayList<ClassEnrollment>> { studentships -> this@StudentListActivity.studentships = studentships; setupAdapter() }, Consumer<Throwable> { e -> alertError(e) })
    }
  }
}
