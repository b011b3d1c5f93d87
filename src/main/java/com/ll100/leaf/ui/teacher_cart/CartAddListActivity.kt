/*
 * Keeps one query state (schoolbook, knowledge points, optional courseware) and a row cursor, and
 * loads the question list from it in pages. loadData wires the filter buttons and the adapter,
 * then reload starts onRefresh, which fetches the first page with a null cursor.
 * onLoadMoreRequested continues from lastRowId. A picker's result replaces one filter in
 * onActivityResult, and the list is reloaded from the first page. Leaving by "完成" or back goes
 * through onBackPressed.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.QuestionBoxesRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.PaginatedList
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.widget.LoadMoreView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import java.io.Serializable

/**
 * "增加习题": the question store of a schoolbook ("schoolbook" extra), filtered by knowledge points
 * (KnowledgeSelectActivity) and by a supplementary book's courseware (TextbookSelectActivity),
 * a page at a time. Ticking a row puts its questions in the cart at once (CartAddAdapter); on
 * leaving, QuestionChangedEvent makes the cart list load again.
 */
@ActivityLayout(R.layout.activity_cart_add_list)
class CartAddListActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
  val knowledgeFilterTextView: TextView by bindView(R.id.cart_add_knowledge_filter)
  val textbookFilterTextView: TextView by bindView(R.id.cart_add_textbook_filter)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.cart_add_swipe_layout)
  val recyclerView: RecyclerView by bindView(R.id.cart_add_recycler)

  lateinit var schoolbook: Schoolbook
  var knowledges: ArrayList<KnowledgePoint> = ArrayList()
  var courseware: Courseware2? = null
  /**
   * Cursor for the next page, taken from the last page received; null asks for the first page, so
   * onRefresh passes null rather than this field.
   */
  private var lastRowId: String? = null
  private lateinit var adapter: CartAddAdapter

  companion object {
    /**
     * Also the test for the last page: a page with fewer rows than this ends loading more.
     */
    private val PAGE_SIZE = 20
    private val KNOWLEDGE_REQUEST_CODE = 1
    private val TEXTBOOK_REQUEST_CODE = 2
  }

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
    setToolbarTitle("增加习题")
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    setMenuAction("完成") { onBackPressed() }

    knowledgeFilterTextView.setOnClickListener {
      startActivityForResult(intentFor<KnowledgeSelectActivity>("schoolbook" to schoolbook, "knowledges" to knowledges), KNOWLEDGE_REQUEST_CODE)
    }
    textbookFilterTextView.setOnClickListener {
      startActivityForResult(intentFor<TextbookSelectActivity>("schoolbook" to schoolbook, "courseware" to courseware), TEXTBOOK_REQUEST_CODE)
    }

    // Starts with no rows; the first onRefresh fills it through setNewData.
    adapter = CartAddAdapter(ArrayList(), this, schoolbook)
    adapter.setEmptyView(TextView(this).apply {
      text = "没有符合条件的题目"
      gravity = Gravity.CENTER
      setPadding(0, dip(80), 0, dip(80))
    })
    adapter.setLoadMoreView(LoadMoreView())
    adapter.setOnLoadMoreListener(this, recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = adapter
    swipeRefreshLayout.setOnRefreshListener(this)
    showFilters()
    reload()
  }

  private fun showFilters() {
    knowledgeFilterTextView.text = if (knowledges.isEmpty()) "知识点" else "知识点 (${knowledges.size})"
    textbookFilterTextView.text = courseware?.name ?: "辅导书"
  }

  private fun reload() {
    // The spinner is set and the load started from the view's message queue, after the current
    // call returns, so it also works while the layout is still being set up.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  /**
   * Each store row becomes one CartViewModel: its suite, its question and the question's details.
   */
  private fun requestPage(beforeRowId: String?): Observable<PaginatedList<QuestionDetail>> {
    // Each call builds a fresh request from the current filters, so a page fetched after a filter
    // change uses the new ones.
    val request = QuestionBoxesRequest()
    request.prepare()
    request.setSchoolbookId(schoolbook.id)
    request.setKnowledges(knowledges)
    request.setCourseware(courseware)
    request.setLimit(PAGE_SIZE)
    request.setBeforeRowId(beforeRowId)
    // The page is emitted again unchanged, after store.prepareFormulas has emitted for its rows,
    // so rows reach the adapter only after that step.
    return executeRequest(request).flatMap { page ->
      store.prepareFormulas(page.list, bridge).map { page }
    }
  }

  private fun toViewModels(boxes: List<QuestionDetail>): List<CartViewModel> {
    return boxes.map { box ->
      CartViewModel().apply {
        suite = box.suite
        questions = listOf(box.question)
        questionDetails = box.interpretation.questionDetails
      }
    }
  }

  override fun onRefresh() {
    requestPage(null)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ page ->
        lastRowId = page.lastRowId
        // Replaces all rows, so rows from an earlier filter do not stay on screen.
        adapter.setNewData(toViewModels(page.list))
        // Example: 13 rows (under 20) means there is nothing more, so load-more is turned off.
        // With exactly 20 rows it stays on, and if the next page comes back empty,
        // onLoadMoreRequested ends it.
        if (page.list.size < PAGE_SIZE) {
          adapter.loadMoreEnd()
        }
      }, {
        alertError(it)
      })
  }

  override fun onLoadMoreRequested() {
    requestPage(lastRowId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ page ->
        lastRowId = page.lastRowId
        adapter.addData(toViewModels(page.list))
        if (page.list.size < PAGE_SIZE) adapter.loadMoreEnd() else adapter.loadMoreComplete()
      }, {
        // A failed page leaves lastRowId unchanged, so a retry asks for the same page again.
        adapter.loadMoreFail()
      })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A picker closed without a result intent changes nothing.
    if (data == null) {
      return
    }
    // Both the request code and the picker's own result code must match. Any other combination
    // returns at the final else without reloading.
    if (requestCode == KNOWLEDGE_REQUEST_CODE && resultCode == KnowledgeSelectActivity.resultCode) {
      @Suppress("UNCHECKED_CAST")
      knowledges = ArrayList(data.getSerializableExtra("knowledges") as List<KnowledgePoint>)
    } else if (requestCode == TEXTBOOK_REQUEST_CODE && resultCode == TextbookSelectActivity.resultCode) {
      // `as?` gives null when the extra is missing or of another type, which clears the courseware
      // filter and shows "辅导书" again.
      courseware = data.getSerializableExtra("courseware") as? Courseware2
    } else {
      return
    }
    showFilters()
    reload()
  }

  override fun onBackPressed() {
    // Posted before the activity finishes, so the cart list is told on every way out, including
    // the "完成" menu, which calls this method.
    EventBus.getDefault().post(QuestionChangedEvent())
    super.onBackPressed()
  }
}
