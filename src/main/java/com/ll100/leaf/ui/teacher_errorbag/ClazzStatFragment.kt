/*
 * Shows one class's question statistics, grouped by semester, in a pull-to-refresh list.
 * setupViews reads the class, the semesters and the subject id from the arguments that newInstance
 * builds, then starts a first refresh. onRefresh fetches the class stats and passes them on the
 * main thread to bindStatistics, which sorts them and installs a new adapter. Tapping a row that
 * has courseware-family stats opens TeacherErrorbagActivity with the class, that stat and the
 * subject id.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.ClazzQuestionStatsBySemestersRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.Semester
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_taught.SpaceItemDecoration
import com.ll100.leaf.utils.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import com.ll100.common.layout.ActivityLayout
import org.jetbrains.anko.intentFor

@ActivityLayout(R.layout.fragment_stat_by_clazz)
class ClazzStatFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val statisticRecycleView: RecyclerView by bindView(R.id.recycler)
    val dividerView: View by bindView(R.id.fragment_divider_view)
    var semesters: List<Semester> = ArrayList()
        private set
    var subjectId = 0L
        private set

    lateinit var clazz: Clazz

    /**
     * Stats with no semesterId are dropped and the rest are sorted. Because the comparator uses
     * !!, every remaining semesterId must match an entry in semesters, or sorting throws.
     */
    private fun bindStatistics(list: ArrayList<QuestionStatBySemester>) {
        // Latest semester first
        val userStats = list.filter { it.semesterId != null }.sortedWith(Comparator { a, b ->
            val semesterA = semesters.firstOrNull { it.id == a.semesterId }!!
            val semesterB = semesters.firstOrNull { it.id == b.semesterId }!!
            // Passing B before A reverses the order, so a semester beginning later sorts ahead of
            // one beginning earlier.
            compareValues(semesterB.beginAt, semesterA.beginAt)
        }).toMutableList()
        // When no stats remain, a placeholder with count 0 and semesterId -1 is added, so the
        // adapter still gets exactly one row.
        if (userStats.isEmpty()) {
            val stat = QuestionStatBySemester()
            stat.count = 0
            stat.semesterId = -1
            userStats.add(stat)
        }

        val adapter = ClazzStatAdapter(clazz, userStats, semesters) {
            // Rows with no courseware-family stats do nothing when tapped.
            if (it.statByCoursewaresFamilies.isEmpty()) {
                return@ClazzStatAdapter
            }
            startActivity(userBaseActivity.intentFor<TeacherErrorbagActivity>("clazz" to clazz, "stat" to it, "subjectId" to subjectId))
        }

        statisticRecycleView.adapter = adapter
        statisticRecycleView.layoutManager = LinearLayoutManager(userBaseActivity)
    }

    override fun onRefresh() {
        val request = ClazzQuestionStatsBySemestersRequest()
        request.prepare()
        request.setClazz(clazz)
        // The result is observed on the main thread because bindStatistics touches views, and
        // doAfterTerminate stops the spinner after both success and error.
        userBaseActivity.executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({
                bindStatistics(it)
            }, {
                userBaseActivity.alertError(it)
            })
    }

    override fun setupViews() {
        super.setupViews()
        // These keys are written only by newInstance, and arguments!! throws if the fragment was
        // built without them.
        clazz = arguments!!.getSerializable("clazz") as Clazz
        semesters = arguments!!.getSerializable("semesters") as List<Semester>
        subjectId = arguments!!.getLong("subjectId")
        statisticRecycleView.addItemDecoration(SpaceItemDecoration(ScreenUtils.dpToPx(userBaseActivity, -25f)))
        swipeRefreshLayout.setOnRefreshListener(this)
        // The first load is deferred to the view's message queue and goes through onRefresh, the
        // same path a pull takes.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        statisticRecycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true while the list can still scroll up.
                // Pull-to-refresh is then disabled and the divider is shown, and both switch back
                // once the list reaches its first row.
                val isTop = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !isTop
                dividerView.visibility = if (isTop) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    companion object {
        fun newInstance(clazz: Clazz, semesters: List<Semester>, subjectId: Long): ClazzStatFragment {
            val fragment = ClazzStatFragment()
            // These bundle keys must match the ones read in setupViews.
            fragment.arguments = bundleOf("clazz" to clazz, "semesters" to semesters, "subjectId" to subjectId)
            return fragment
        }
    }
}
