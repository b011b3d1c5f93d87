/*
 * Shows a teacher's paged list of workathon stats, loaded with WorkathonInfosPaginationRequest.
 * onShow calls startRefresh when nothing has loaded yet or the parent's current date has moved on.
 * onRefresh fetches the first page, replaces the workathons list, posts a WorkathonLoadedEvent and
 * resets the adapter. Scrolling to the end calls loadMore, which asks for rows before the last
 * loaded rowId and appends them. Each new request disposes the one before it, and setupViews must
 * run first because both paths use the lateinit adapter.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_speak.R
import com.ll100.leaf.client.WorkathonInfosPaginationRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonLoadedEvent
import com.ll100.leaf.model.WorkathonStats
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_taught.SpaceItemDecoration
import com.ll100.leaf.utils.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.fragment_homework_list)
class WorkathonListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    companion object {
        /**
         * Each request asks for 10 rows; a reply shorter than this marks the end of the list.
         */
        private const val pageSize: Int = 10

        /**
         * The filter is stored under the "filter" key, which readArguments reads back in
         * setupViews.
         */
        fun newInstance(filter: String?): WorkathonListFragment {
            val fragment = WorkathonListFragment()
            val b = Bundle()
            b.putSerializable("filter", filter)
            fragment.arguments = b
            return fragment
        }
    }

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)

    private var filter: String? = null
    /**
     * The parent's currentDate at the last successful refresh; onShow compares against it to
     * decide whether to reload.
     */
    var date: DateTime? = null
    /**
     * The fragment's own copy of loaded rows; it supplies the loadMore cursor and the empty-view
     * check.
     */
    val workathons = arrayListOf<WorkathonStats>()

    private var disposable: Disposable? = null
    /**
     * The cast throws if this fragment is hosted by any other parent.
     */
    val mainContainer: MainContainerFragment2
        get() = parentFragment as MainContainerFragment2

    lateinit var workathonRecycleAdapter: WorkathonCardAdapter

    /**
     * 刷新界面
     */
    private fun notifyAdapter(isEnableLoadMore: Boolean) {
        userBaseActivity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            workathonRecycleAdapter.setEnableLoadMore(isEnableLoadMore)
            workathonRecycleAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A null list counts as zero rows. For example, a refresh returning 7 rows calls setNewData,
     * and 7 < 10 ends load-more; a later page of 10 is appended and loadMoreComplete allows
     * another page.
     */
    private fun updateAdapter(isRefresh: Boolean, workathons: List<WorkathonStats>?) {
        val newCount = workathons?.size ?: 0
        if (isRefresh) {
            workathonRecycleAdapter.setNewData(workathons)
        } else {
            if (newCount > 0) {
                workathonRecycleAdapter.addData(workathons!!)
            }
        }

        if (newCount < pageSize) {
            workathonRecycleAdapter.loadMoreEnd(isRefresh)
        } else {
            workathonRecycleAdapter.loadMoreComplete()
        }
    }

    private fun loadMore() {
        disposeRequest()

        // The cursor is the rowId of the last loaded row, or null when the list is empty.
        val request = buildRequest {
            val lastItem = workathons.lastOrNull()
            it.setBeforeRowId(lastItem?.rowId)
        }
        disposable = userBaseActivity
                .executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ wrapper ->
                    workathons.addAll(wrapper.list)
                    updateAdapter(false, wrapper.list)
                }, { e: Throwable ->
                    workathonRecycleAdapter.loadMoreFail()
                    userBaseActivity.alertError(e)
                })
    }

    private fun disposeRequest() {
        // A null disposable makes this comparison false, so nothing is disposed.
        if (disposable?.isDisposed == false) {
            disposable!!.dispose()
        }
    }

    private fun startRefresh() {
        val layout = swipeRefreshLayout
        // The refresh is posted to the layout's queue, so the spinner and request start on a later
        // pass rather than inside onShow.
        layout.post {
            layout.isRefreshing = true
            onRefresh()
        }
    }

    fun openHomework(workathon: Workathon, homework: Courseware) {
        startActivity(userBaseActivity.intentFor<HomeworkMainActivity>("workathon" to workathon, "homeworkId" to homework.id))
    }

    /**
     * Every request gets prepare, the filter and the page limit; the optional block then adds a
     * cursor, and null gives the first page.
     */
    private fun buildRequest(block: ((WorkathonInfosPaginationRequest) -> Unit)?): WorkathonInfosPaginationRequest {
        val request = WorkathonInfosPaginationRequest()
        request.prepare()
        request.setFilter(filter)
        request.setLimit(pageSize)
        block?.invoke(request)
        return request
    }

    override fun onRefresh() {
        disposeRequest()
        // Load-more is off while refreshing, because loadMore calls disposeRequest and would
        // cancel this request.
        workathonRecycleAdapter.setEnableLoadMore(false)
        disposable = userBaseActivity
                .executeRequest(buildRequest(null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ wrapper ->
                    workathons.clear()
                    workathons.addAll(wrapper.list)
                    workathonRecycleAdapter.setEnableLoadMore(true)
                    this.notifyAdapter(true)
                    date = mainContainer.currentDate
                    // Other listeners receive the first page together with the date it was loaded
                    // for.
                    EventBus.getDefault().post(WorkathonLoadedEvent(wrapper, date!!))
                    updateAdapter(true, wrapper.list)

                    this.showEmtpyView()
                }, { e: Throwable ->
                    swipeRefreshLayout.isRefreshing = false
                    workathonRecycleAdapter.setEnableLoadMore(true)
                    userBaseActivity.alertError(e)
                })
    }

    /**
     * 展示空数据视图
     */
    fun showEmtpyView() {
        if (workathons.isEmpty()) {

            val view = userBaseActivity.layoutInflater.inflate(R.layout.workathon_empty_view, recyclerView.parent as ViewGroup, false)
            workathonRecycleAdapter.emptyView = view
        }
    }

    override fun onLoadMoreRequested() {
        loadMore()
    }

    override fun onShow() {
        super.onShow()
        // On first show date is null, so the list loads; it reloads only when the container's date
        // is later than the stored one.
        if (date == null || date!! < mainContainer.currentDate) {
            startRefresh()
        }
    }

    fun readArguments() {
        val b = arguments!!
        filter = b.getString("filter")
    }

    lateinit var account: Account
    override fun setupViews() {
        readArguments()
        account = userBaseActivity.currentAccount()

        recyclerView.layoutManager = LinearLayoutManager(activity)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Throws if the current account has no teacherExtra.
        val primarySchool = account.teacherExtra!!.primarySchool

        workathonRecycleAdapter = WorkathonCardAdapter(workathons, filter, { workathon, homework -> openHomework(workathon, homework) }, userBaseActivity, primarySchool)

        workathonRecycleAdapter.setLoadMoreView(LoadMoreView())
        workathonRecycleAdapter.setOnLoadMoreListener(this, recyclerView)

        recyclerView.adapter = workathonRecycleAdapter

        // The spacing is a negative 45dp converted to pixels.
        recyclerView.addItemDecoration(SpaceItemDecoration(ScreenUtils.dpToPx(userBaseActivity, -45f)))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recycler: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true once the list is away from the top.
                val canScrollUp = recycler.canScrollVertically(-1)
                // Pull-to-refresh works only when the list is at its top; the tab view shows only
                // while it is scrolled.
                swipeRefreshLayout.isEnabled = !canScrollUp
                mainContainer.tabView.visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
            }
        })
    }
}
