/*
 * Lists coursewares in pages using a row cursor, lastRowId, shared by first-page loads and
 * load-more. setupViews reads the arguments set by newInstance, registers for events and starts
 * the first load. Both loads build the request in requestPage. onRefresh replaces the rows, while
 * onLoadMoreRequested appends them and decides whether more can follow. The event registration is
 * undone in onDestroy.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.Gravity
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.CoursewareListRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip

/**
 * One tab of the cart screen: the teacher's own ("my") or the school's ("school") coursewares of
 * the teachership's subject, a page at a time. A CartRefreshEvent (a paper made, shared or
 * deleted) loads the list again from the first page.
 */
@ActivityLayout(R.layout.fragment_teacher_cart_tab)
class TeacherCartTabFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.cart_tab_swipe_layout)
  val recyclerView: RecyclerView by bindView(R.id.cart_tab_recycler)

  lateinit var kind: String
  lateinit var teachership: Teachership
  private val coursewares = ArrayList<Courseware2>()
  /**
   * null means the first page. onRefresh always passes null, and each page received replaces this
   * value.
   */
  private var lastRowId: String? = null
  private lateinit var adapter: CoursewareCartAdapter

  companion object {
    private val PAGE_SIZE = 20

    /**
     * Arguments are used so that setupViews can read kind and teachership from requireArguments.
     */
    fun newInstance(kind: String, teachership: Teachership): TeacherCartTabFragment {
      val fragment = TeacherCartTabFragment()
      fragment.arguments = bundleOf("kind" to kind, "teachership" to teachership)
      return fragment
    }
  }

  override fun setupViews() {
    // Any value other than "my" gets the school tab's empty text.
    kind = requireArguments().getString("kind")!!
    teachership = requireArguments().getSerializable("teachership") as Teachership
    // Needed for onEventMainThread to receive CartRefreshEvent.
    EventBusRegistrar.register(this)

    // The adapter is built around the coursewares list, and the later setNewData and addData calls
    // change its rows.
    adapter = CoursewareCartAdapter(coursewares, userBaseActivity, userBaseActivity.currentAccount(), teachership)
    adapter.setEmptyView(TextView(userBaseActivity).apply {
      text = if (kind == "my") "还没有自己的组题" else "学校还没有公开的课件"
      gravity = Gravity.CENTER
      setPadding(0, dip(80), 0, dip(80))
    })
    adapter.setLoadMoreView(LoadMoreView())
    adapter.setOnLoadMoreListener(this, recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
    recyclerView.adapter = adapter

    swipeRefreshLayout.setOnRefreshListener(this)
    // Deferred to the view's message queue so the spinner and first load start after setup
    // returns.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  /**
   * The server filters by kind and subject and returns at most PAGE_SIZE rows, older than
   * beforeRowId when one is given.
   */
  private fun requestPage(beforeRowId: String?) = userBaseActivity.executeRequest(CoursewareListRequest().apply {
    initRequest()
    setFilter(kind)
    setSubjectId(teachership.subjectId)
    setLimit(PAGE_SIZE)
    setBeforeRowId(beforeRowId)
  })

  override fun onRefresh() {
    requestPage(null)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ page ->
        lastRowId = page.lastRowId
        // The page is copied into a new ArrayList before it is handed to the adapter.
        adapter.setNewData(ArrayList<Courseware2>(page.list))
        // Example: 7 rows (under 20) means this is the only page, so load-more is switched off.
        if (page.list.size < PAGE_SIZE) {
          adapter.loadMoreEnd()
        }
      }, {
        userBaseActivity.alertError(it)
      })
  }

  override fun onLoadMoreRequested() {
    requestPage(lastRowId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ page ->
        lastRowId = page.lastRowId
        adapter.addData(page.list)
        if (page.list.size < PAGE_SIZE) adapter.loadMoreEnd() else adapter.loadMoreComplete()
      }, {
        // lastRowId is left as it was, so retrying loads the same page.
        adapter.loadMoreFail()
      })
  }

  /**
   * Every refresh event reloads from the first page and drops rows added by load-more.
   */
  @Subscribe
  fun onEventMainThread(cartRefresh: CartRefreshEvent) {
    onRefresh()
  }

  override fun onDestroy() {
    // Unregistered before the fragment is destroyed, so events stop reaching it.
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }
}
