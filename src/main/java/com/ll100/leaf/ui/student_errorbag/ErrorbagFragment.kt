/*
 * Drives the errorbag tab. It loads subjects and semesters together and turns each subject into a
 * tab. Any tab, semester or pull-to-refresh change then reloads unit, courseware and category
 * stats into one combined list. The current subject and semester are shared fields read by
 * onRefresh, openRecords and selectQuestions. Nothing loads until a subject tab is selected,
 * because onRefresh returns early while subject is null. Each new stats load disposes the previous
 * one, so only the latest request fills the list, and an ErrorbagChangedEvent triggers the same
 * reload.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.CommonsSemestersRequest
import com.ll100.leaf.client.GradeSubjectsRequest
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.event.errorbag.ErrorbagChangedEvent
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity.QuestionSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

/**
 * The student's errorbag tab: pick a subject and a semester, see the wrong questions counted by
 * unit, courseware and question category, open one of them page by page, or build a paper from
 * chosen ones to redo or strengthen.
 */
@ActivityLayout(R.layout.fragment_student_errorbag)
class ErrorbagFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {
    val subjectTabLayout: TabLayout by bindView(R.id.errorbag_subject_tab_layout)
    val semesterTextView: TextView by bindView(R.id.errorbag_semester_text)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_stat_swipe_layout)
    val recyclerView: RecyclerView by bindView(R.id.errorbag_stat_list)
    val redoButton: Button by bindView(R.id.errorbag_redo_button)
    val strengthenButton: Button by bindView(R.id.errorbag_strengthen_button)

    private var subjects: List<Subject> = listOf()
    private var semesters: List<Semester> = listOf()
    private var subject: Subject? = null
    private var semester: Semester? = null
    private var statsDisposable: Disposable? = null

    override fun setupViews() {
        // Registration here is paired with the unregister in onDestroyView, so the event
        // subscription lasts only as long as the view.
        EventBus.getDefault().register(this)
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        swipeRefreshLayout.setOnRefreshListener(this)
        subjectTabLayout.addOnTabSelectedListener(this)
        semesterTextView.setOnClickListener { chooseSemester() }
        redoButton.setOnClickListener { selectQuestions("redo", "开始重做") }
        strengthenButton.setOnClickListener { selectQuestions("strengthen", "开始强化") }
        // This is deferred until the view is laid out; it then shows the spinner while subjects
        // load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            loadSubjects()
        }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Any ErrorbagChangedEvent reloads the stats. If no subject is chosen yet, onRefresh only
     * stops the spinner.
     */
    @Subscribe
    fun onEventMainThread(event: ErrorbagChangedEvent) {
        onRefresh()
    }

    private fun loadSubjects() {
        // Without a primary grade the subjects cannot be requested, so the spinner stops and an
        // error is shown instead.
        val gradeCode = userBaseActivity.currentAccount().primaryGrade?.code
        if (gradeCode == null) {
            swipeRefreshLayout.isRefreshing = false
            userBaseActivity.alertError(LeafException("请先设置年级"))
            return
        }
        val subjectsRequest = GradeSubjectsRequest()
        subjectsRequest.prepare()
        subjectsRequest.setGrade(gradeCode)
        val semestersRequest = CommonsSemestersRequest()
        semestersRequest.configureRequest()
        // zip waits for both requests. The combiner only stores the two lists in fields, which the
        // subscriber then reads. An error from either request goes to the error branch.
        Observable.zip(userBaseActivity.executeRequest(subjectsRequest), userBaseActivity.executeRequest(semestersRequest),
                BiFunction<List<Subject>, List<Semester>, Unit> { subjects, semesters ->
                    this.subjects = subjects
                    this.semesters = semesters
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    subjectTabLayout.removeAllTabs()
                    // Each tab is added unselected (the false argument), so no onTabSelected fires
                    // while the tabs are rebuilt.
                    subjects.forEach { subjectTabLayout.addTab(subjectTabLayout.newTab().setText(it.name).setTag(it), false) }
                    if (subjects.isEmpty()) {
                        swipeRefreshLayout.isRefreshing = false
                    } else {
                        // Selecting the first tab fires onTabSelected, which sets subject and
                        // starts the stats load. With no subjects nothing will load, so the
                        // spinner is stopped above.
                        subjectTabLayout.getTabAt(0)!!.select()
                    }
                }, {
                    swipeRefreshLayout.isRefreshing = false
                    userBaseActivity.alertError(it)
                })
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // The Subject travels in the tag given to the tab in loadSubjects.
        subject = tab.tag as Subject
        swipeRefreshLayout.isRefreshing = true
        onRefresh()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    private fun chooseSemester() {
        // Entry 0 is the extra "all semesters" item, so dialog position which maps to
        // semesters[which - 1]. For example, position 2 picks the second semester, and position 0
        // sets semester to null.
        val titles = listOf("全部学期") + semesters.map { it.title }
        AlertDialog.Builder(userBaseActivity)
                .setItems(titles.toTypedArray()) { _, which ->
                    semester = if (which == 0) null else semesters[which - 1]
                    semesterTextView.text = titles[which]
                    swipeRefreshLayout.isRefreshing = true
                    onRefresh()
                }
                .show()
    }

    override fun onRefresh() {
        val subject = this.subject
        if (subject == null) {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        val activity = userBaseActivity
        // Disposing the previous load runs its doFinally, which clears the spinner. The state is
        // saved first and restored afterwards, so the new load still shows it.
        val refreshing = swipeRefreshLayout.isRefreshing
        statsDisposable?.dispose()
        swipeRefreshLayout.isRefreshing = refreshing
        // The lists are joined as units, then coursewares, then categories, which keeps each kind
        // together for the adapter's group titles. A failure in any of the three requests fails
        // the whole load.
        statsDisposable = Observable.zip(activity.loadUnitStats(semester, subject), activity.loadCoursewareStats(semester, subject), activity.loadCategoryStats(semester, subject),
                Function3<List<ErrorbagStatItem>, List<ErrorbagStatItem>, List<ErrorbagStatItem>, List<ErrorbagStatItem>> { units, coursewares, categories ->
                    units + coursewares + categories
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ items ->
                    val adapter = ErrorbagStatAdapter(items, null) { openRecords(it) }
                    // An empty result still gets an adapter; the empty view is inflated against
                    // the list's parent without being attached.
                    if (items.isEmpty()) {
                        adapter.setEmptyView(layoutInflater.inflate(R.layout.errorbag_record_empty_view, recyclerView.parent as ViewGroup, false))
                    }
                    recyclerView.adapter = adapter
                }, {
                    userBaseActivity.alertError(it)
                })
    }

    private fun openRecords(item: ErrorbagStatItem) {
        // pageCachedKey joins source name and id, e.g. "unit-12". Only the id extra that matches
        // the item's source is filled, and the other two are sent as null.
        startActivity(userBaseActivity.intentFor<RecordPageActivity>(
                "heading" to item,
                "pageCachedKey" to item.pageCachedKey(),
                "subject" to subject,
                "semester" to semester,
                "unitId" to (if (item.source == QuestionSource.unit) item.id else null),
                "coursewareId" to (if (item.source == QuestionSource.courseware) item.id else null),
                "categoryId" to (if (item.source == QuestionSource.category) item.id else null),
                "errorCount" to item.count
        ))
    }

    private fun selectQuestions(type: String, menuString: String) {
        // With no subject selected, the redo and strengthen buttons do nothing. type and
        // menuString are passed through unchanged.
        val subject = this.subject ?: return
        startActivity(userBaseActivity.intentFor<SelectQuestionContainerActivity>(
                "type" to type,
                "subject" to subject,
                "semester" to semester,
                "menuString" to menuString
        ))
    }
}
