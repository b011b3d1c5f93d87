/*
 * Pages a class's wrong-question statistics for one schoolbook, fetched by a cursor. On start, the
 * class's per-schoolbook counts are loaded first, and the schoolbook with the most wrong questions
 * is selected. Selecting a schoolbook, changing the order, or pulling to refresh restarts from the
 * first page. Scrolling to the end requests the page after lastRowId. The current schoolbook, the
 * sort index, the cursor and a single in-flight request are shared by these paths. The semester
 * filter and the subject stay fixed for the screen's life.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClazzStatBySchoolbooksRequest
import com.ll100.leaf.client.QuestionStatRecordListRequest
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SchoolbookCount
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.widget.LoadMoreView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView

/**
 * A class's wrong questions of one semester and one schoolbook, paged: each with the class's and
 * the school's wrong rate, its details (TeacherErrorDialog), removal, and the cart button.
 * The schoolbook and the order can be changed.
 */
@ActivityLayout(R.layout.activity_teacher_errorbag)
class TeacherErrorbagActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    val schoolbookTextView: TextView by bindView(R.id.teacher_errorbag_schoolbook_text)
    val sortTextView: TextView by bindView(R.id.teacher_errorbag_sort_text)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.teacher_errorbag_recycler)

    /**
     * The class, the semester stat and the subject come from the intent extras.
     */
    lateinit var clazz: Clazz
    lateinit var stat: QuestionStatBySemester
    /**
     * Defaults to 0 when the extra is missing.
     */
    var subjectId = 0L
    /**
     * The last per-schoolbook counts, used both to choose the default schoolbook and as the
     * picker's rows.
     */
    var schoolbookCounts: List<SchoolbookCount> = ArrayList()
    var schoolbook: Schoolbook? = null
    /**
     * An index into SORTS that cycles on each tap of the sort label; with two orders it goes 0, 1,
     * 0.
     */
    var sortIndex = 0
    private val statistics = ArrayList<QuestionStatistic>()
    /**
     * The cursor for the next page, taken from the last response; a refresh requests with null and
     * starts over.
     */
    private var lastRowId: String? = null
    private var adapter: ErrorbagStatisticAdapter? = null
    /**
     * The one page request in flight; a new refresh or load-more disposes the previous one, so a
     * stale page cannot be appended after a restart.
     */
    private var disposable: Disposable? = null

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        clazz = intent.getSerializableExtra("clazz") as Clazz
        stat = intent.getSerializableExtra("stat") as QuestionStatBySemester
        subjectId = intent.getLongExtra("subjectId", 0L)
        setToolbarTitle("${clazz.fullname} 错题")

        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        schoolbookTextView.setOnClickListener { showSchoolbookPicker() }
        sortTextView.text = SORTS[sortIndex].first
        sortTextView.setOnClickListener {
            // Changing the order refreshes at once, so the list and its cursor never mix two
            // sorts.
            sortIndex = (sortIndex + 1) % SORTS.size
            sortTextView.text = SORTS[sortIndex].first
            onRefresh()
        }
        // Paging waits for the schoolbooks, since onRefresh shows an empty list until a schoolbook
        // is selected.
        loadSchoolbooks()
    }

    /**
     * The placeholder stat of an empty class has semester -1: no semester filter then.
     */
    private fun semesterId(): Long? = stat.semesterId?.takeIf { it > 0 }

    private fun loadSchoolbooks() {
        val request = ClazzStatBySchoolbooksRequest()
        request.initRequest()
        request.setClazz(clazz)
        request.setSemesterId(semesterId())
        request.setSubjectId(subjectId)
        showProgress("加载中...")
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissCurrentDialog() }
            .subscribe({ counts ->
                schoolbookCounts = counts
                // The schoolbook with the most wrong questions comes first.
                selectSchoolbook(counts.maxByOrNull { it.count }?.schoolbook)
            }, { alertError(it) })
    }

    private fun selectSchoolbook(selected: Schoolbook?) {
        schoolbook = selected
        schoolbookTextView.text = selected?.fullname ?: "暂无教材"
        onRefresh()
    }

    private fun showSchoolbookPicker() {
        // With no schoolbook (no counts loaded or none returned), there is nothing to pick and the
        // tap is ignored.
        val current = schoolbook ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_select_schoolbook_stat, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val list = view.findViewById<RecyclerView>(R.id.select_schoolbook_list)
        val pickerAdapter = SchoolbookStatAdapter(schoolbookCounts.toMutableList(), current)
        pickerAdapter.setOnItemClickListener { _, _, position ->
            dialog.dismiss()
            // The position indexes schoolbookCounts directly, because the picker was given a copy
            // of that list in the same order.
            selectSchoolbook(schoolbookCounts[position].schoolbook)
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = pickerAdapter
        showDialog(dialog)
    }

    override fun onRefresh() {
        disposable?.dispose()
        val selected = schoolbook
        // Without a schoolbook there is no request; an empty first page is shown, which also ends
        // load-more.
        if (selected == null) {
            swipeRefreshLayout.isRefreshing = false
            showStatistics(emptyList(), true)
            return
        }
        swipeRefreshLayout.isRefreshing = true
        disposable = requestPage(selected, null)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ page ->
                lastRowId = page.lastRowId
                showStatistics(page.list, true)
            }, { alertError(it) })
    }

    override fun onLoadMoreRequested() {
        // Load-more needs a cursor chain; while a refresh runs, the load-more is marked done
        // instead of racing the refresh, and it resumes on the next scroll.
        val selected = schoolbook ?: return
        if (swipeRefreshLayout.isRefreshing) {
            adapter?.loadMoreComplete()
            return
        }
        disposable?.dispose()
        disposable = requestPage(selected, lastRowId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                lastRowId = page.lastRowId
                showStatistics(page.list, false)
            }, {
                // loadMoreFail lets the adapter offer a retry of the same cursor, because
                // lastRowId is left unchanged on error.
                adapter?.loadMoreFail()
                alertError(it)
            })
    }

    /**
     * The same parameters serve both paths; only beforeRowId differs, null for the first page.
     */
    private fun requestPage(selected: Schoolbook, beforeRowId: String?) = executeRequest(QuestionStatRecordListRequest().apply {
        initRequest()
        setClazz(clazz)
        setSchoolbookId(selected)
        setSemesterId(semesterId())
        setSort(SORTS[sortIndex].second)
        setBeforeRowId(beforeRowId)
        setLimit(PAGE_SIZE)
    })

    /**
     * A refresh builds a new adapter (its cart state is per schoolbook); a further page is added
     * to the current one. A page shorter than PAGE_SIZE is the last.
     */
    private fun showStatistics(page: List<QuestionStatistic>, refresh: Boolean) {
        val current = adapter
        if (refresh || current == null) {
            statistics.clear()
            statistics.addAll(page)
            val newAdapter = ErrorbagStatisticAdapter(statistics, this, subjectId) // the cart keeps its ids by subject
            newAdapter.setLoadMoreView(LoadMoreView())
            newAdapter.setOnLoadMoreListener(this, recyclerView)
            newAdapter.emptyView = layoutInflater.inflate(R.layout.errorbag_record_empty_view, recyclerView.parent as ViewGroup, false)
            recyclerView.adapter = newAdapter
            adapter = newAdapter
        } else {
            current.addData(page)
        }
        // Both branches leave adapter set, so this is non-null.
        val loaded = adapter!!
        // Example: 20 rows means more may follow; 7 rows ends paging. On a refresh, passing true
        // hides the end footer when the whole list fits in one page.
        if (page.size < PAGE_SIZE) loaded.loadMoreEnd(refresh) else loaded.loadMoreComplete()
    }

    override fun onDestroy() {
        // This disposes only the page request; it stops a pending page from touching views after
        // destroy.
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val PAGE_SIZE = 20

        /**
         * Order label and the sort the server applies.
         */
        private val SORTS = listOf("按错误率" to "clazz_wrong_percent", "按时间" to "updated_at")
    }
}
