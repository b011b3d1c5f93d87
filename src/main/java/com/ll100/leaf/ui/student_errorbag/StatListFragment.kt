package com.ll100.leaf.ui.student_errorbag

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity.QuestionSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

/**
 * A page of SelectQuestionContainerActivity: one kind of errorbag stats (units, coursewares or
 * categories) whose rows the student ticks. The page on screen decides which kind of ids the new
 * paper is built from.
 */
abstract class StatListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var type: String
    var semester: Semester? = null
    lateinit var subject: Subject

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_stat_swipe_layout)
    val recyclerView: RecyclerView by bindView(R.id.errorbag_stat_list)

    val container: SelectQuestionContainerActivity
        get() = requireActivity() as SelectQuestionContainerActivity

    abstract val source: QuestionSource

    override fun setupViews() {
        val arguments = requireArguments()
        type = arguments.getString("type")!!
        semester = arguments.getSerializable("semester") as? Semester
        subject = arguments.getSerializable("subject") as Subject

        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onShow() {
        container.tag = source
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Ticks or unticks the id in the list of this page's kind.
     */
    fun toggle(ids: MutableList<Long>, id: Long) {
        container.tag = source
        if (ids.contains(id)) ids.remove(id) else ids.add(id)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    protected fun finishRefresh() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Lists the loaded stats, each row ticking its id in [ids].
     */
    protected fun showStats(stats: Observable<List<ErrorbagStatItem>>, ids: MutableList<Long>) {
        stats.observeOn(AndroidSchedulers.mainThread())
                .doFinally { finishRefresh() }
                .subscribe({ items ->
                    recyclerView.adapter = ErrorbagStatAdapter(items, ids) { toggle(ids, it.id) }
                }, {
                    userBaseActivity.alertError(it)
                })
    }

    companion object {
        fun argumentsOf(type: String, semester: Semester?, subject: Subject) =
            bundleOf("type" to type, "semester" to semester, "subject" to subject)
    }
}
