/*
 * Pages assignments with WorkathonPaginationRequest, pageSize at a time, keyed by the rowId of the
 * last row shown. A refresh loads the first page and replaces the list; the adapter's load-more
 * callback appends the next page. Each page load first makes sure the grade's subjects are cached,
 * since opening a homework passes the matching Subject along. The fragment is registered on the
 * default EventBus from setupViews to onDestroyView. A RefreshEvent reloads from the first page,
 * and each first page posts the number of papers still to do or redo.
 */
package com.ll100.leaf.ui.student_workout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.GradeSubjectsRequest
import com.ll100.leaf.client.WorkathonPaginationRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkBundle
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.model.WorkathonerInfoCountEvent
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.utils.DateFormats
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

/**
 * The student's homework tab: the assignments, newest first and a page at a time, each with its
 * homeworks and how far the student got with each. A tap opens the homework's screen by its kind.
 */
@ActivityLayout(R.layout.fragment_student_homework)
class HomeworkFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.student_homework_swipe_layout)
    val recyclerView: RecyclerView by bindView(R.id.student_homework_list)

    /**
     * A page with fewer rows than this ends loading more.
     */
    private val pageSize = 10
    /**
     * Null until the first successful fetch. After that the list stays cached across refreshes for
     * the life of this fragment.
     */
    private var subjects: List<Subject>? = null
    private lateinit var adapter: BundleAdapter

    override fun setupViews() {
        // Paired with unregister in onDestroyView; EventBus throws if the same object registers
        // twice.
        EventBus.getDefault().register(this)
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        adapter = BundleAdapter()
        // The adapter shows this view while its data is empty. It is inflated against the list's
        // parent for layout params but not attached to it.
        adapter.setEmptyView(LayoutInflater.from(userBaseActivity).inflate(R.layout.workathon_empty_view, recyclerView.parent as ViewGroup, false))
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // When the list is empty the rowId is null, which loads the first page and
                // replaces instead of appending.
                loadPage(adapter.data.lastOrNull()?.rowId)
            }
        }, recyclerView)
        recyclerView.adapter = adapter
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe
    fun onEventMainThread(event: RefreshEvent) {
        // Reloads from the first page without turning the spinner on; doFinally still turns it
        // off.
        onRefresh()
    }

    override fun onRefresh() {
        // The swipe gesture shows the spinner itself; loadPage only clears it.
        loadPage(null)
    }

    /**
     * The subjects of the student's grade, loaded once: a homework's screen checks the subject's
     * ticket.
     */
    private fun loadSubjects(): Observable<List<Subject>> {
        // A cached list, even an empty one, is served without a request.
        subjects?.let { return Observable.just(it) }
        // Without a grade the result is an empty list that is not cached, so the next load checks
        // the grade again.
        val gradeCode = userBaseActivity.currentAccount().primaryGrade?.code ?: return Observable.just(listOf())
        val request = GradeSubjectsRequest()
        request.prepare()
        request.setGrade(gradeCode)
        // Cached only on success, because also runs inside map.
        return userBaseActivity.executeRequest(request).map { it.also { subjects = it } }
    }

    /**
     * The first page when beforeRowId is null, else the page after that row.
     */
    private fun loadPage(beforeRowId: String?) {
        val request = WorkathonPaginationRequest()
        request.configureRequest()
        request.setLimit(pageSize)
        request.setBeforeRowId(beforeRowId)
        // Subjects come first so subjectOf can find them when a row is tapped. A failed subject
        // fetch fails the page as well.
        loadSubjects()
                .flatMap { userBaseActivity.executeRequest(request) }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ page ->
                    if (beforeRowId == null) {
                        // Only a first page replaces the list and reports the count. For example,
                        // 2 unrevised plus 3 unfinished papers posts 5.
                        adapter.setNewData(page.list)
                        val count = page.unrevisedHomeworkPapersCount() + page.unfinishedHomeworkPapersCount()
                        EventBus.getDefault().post(WorkathonerInfoCountEvent(0, System.currentTimeMillis(), count))
                    } else {
                        adapter.addData(page.list)
                    }
                    // With pageSize 10, a page of 7 rows calls loadMoreEnd and stops further
                    // requests. A full page of 10 allows another request, which may come back
                    // empty and then ends loading.
                    if (page.list.size < pageSize) adapter.loadMoreEnd() else adapter.loadMoreComplete()
                }, {
                    // Called on a first-page failure too, not only when appending a page fails.
                    adapter.loadMoreFail()
                    userBaseActivity.alertError(it)
                })
    }

    private fun subjectOf(workathon: WorkathonHead): Subject {
        // When the subject is not in the cached list, or none was loaded, the fallback is a
        // Subject built from the assignment's own subject id and name.
        return subjects?.find { it.id == workathon.subjectId } ?: Subject().apply {
            id = workathon.subjectId
            name = workathon.subjectName
            code = ""
        }
    }

    private fun openHomework(homework: Courseware, workathon: WorkathonHead) {
        // These are the same three extras BaseWorkoutActivity reads in loadData.
        val params = arrayOf<Pair<String, Any?>>("homework" to homework, "workathon" to workathon, "subject" to subjectOf(workathon))
        val activity = userBaseActivity
        // The kinds are tested in this order, so a homework flagged as more than one kind opens
        // the first match.
        val intent = when {
            homework.isTestPaper -> activity.intentFor<TestPaperActivity>(*params)
            homework.isListenText -> activity.intentFor<ListenTextActivity>(*params)
            homework.isReference -> activity.intentFor<ReferenceActivity>(*params)
            homework.isRepeatText -> activity.intentFor<HomeworkRepeatTextActivity>(*params)
            homework.isSpeechText -> activity.intentFor<HomeworkSpeechTextActivity>(*params)
            else -> null
        }
        if (intent == null) {
            activity.showMessage("暂不支持此类型作业")
        } else {
            startActivity(intent)
        }
    }

    /**
     * Declared inner so each row's click can call the fragment's openHomework.
     */
    inner class BundleAdapter : BaseQuickAdapter<HomeworkBundle, BaseViewHolder>(R.layout.item_student_homework_bundle, mutableListOf()) {
        override fun convert(holder: BaseViewHolder, bundle: HomeworkBundle) {
            val view = holder.itemView
            val workathon = bundle.workathonHead
            view.findViewById<TextView>(R.id.student_homework_subject_text).text = workathon.subjectName
            view.findViewById<TextView>(R.id.student_homework_stage_text).text = workathon.stageText
            view.findViewById<TextView>(R.id.student_homework_assigner_text).text = "${workathon.assignerName} 布置于 ${DateFormats.formatDate(workathon.publishedAt, DateFormats.minutePattern)}"
            view.findViewById<TextView>(R.id.student_homework_deadline_text).text = "截止时间: ${DateFormats.formatDate(workathon.deadlineAt, DateFormats.minutePattern)}"

            val rows = view.findViewById<LinearLayout>(R.id.student_homework_rows)
            // Rows are rebuilt on every bind, because the recycled view may have shown a bundle
            // with a different number of homeworks.
            rows.removeAllViews()
            for (homework in bundle.homeworks) {
                val row = LayoutInflater.from(view.context).inflate(R.layout.item_student_homework, rows, false)
                // Null parts are dropped. A name and a partition show as "name - partition"; a
                // missing partition shows the name alone.
                row.findViewById<TextView>(R.id.student_homework_name_text).text = listOfNotNull(homework.coursewareName, homework.partitionName).joinToString(" - ")
                row.findViewById<TextView>(R.id.student_homework_type_text).text = homework.typeName()

                // Done: a finished paper not sent back; sent back: to be done again; else not done.
                val paper = bundle.findHomeworkPaper(homework.id)
                val stateTextView = row.findViewById<TextView>(R.id.student_homework_state_text)
                // When the bundle has no paper for the homework, the row falls through to the
                // not-done case.
                val (text, color) = when {
                    paper?.isRejected == true -> "已退回" to R.color.color_danger
                    paper?.isFinished == true -> "已完成" to R.color.paper_correct
                    else -> "未完成" to R.color.color_warning
                }
                stateTextView.text = text
                stateTextView.setTextColor(ContextCompat.getColor(view.context, color))
                row.setOnClickListener { openHomework(homework, workathon) }
                rows.addView(row)
            }
            // A bundle with no homeworks hides the rows container entirely.
            rows.visibility = if (bundle.homeworks.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
