/*
 * Lists notices together with their read state and reloads them on open and on swipe. Tapping an
 * entry opens NoticesDetailActivity for a result. Results returning to this screen update the list
 * in memory rather than refetching: a viewed notice is flagged read, an edited notice replaces its
 * head, and a ClazzActivity result appends an entry. Every fetch and every result ends in
 * bindList, which rebuilds the adapter from the current notices list.
 */
package com.ll100.leaf.ui.student_me

import com.ll100.common.layout.ActivityLayout
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.client.NoticeHeadInfosRequest
import com.ll100.leaf.model.Notice
import com.ll100.leaf.model.NoticeReadState
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.school.ClazzActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.util.ArrayList

@ActivityLayout(R.layout.activity_broadcast_list)
class NoticesListActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Forwarded to the detail screen, where it decides whether editing is offered.
     */
    private var clazz: Clazz? = null
    /**
     * Replaced as a whole by each fetch and changed in place by onActivityResult.
     */
    private var notices: MutableList<NoticeReadState> = mutableListOf()
    val noticesRecycle: RecyclerView by bindView(R.id.broadcast_list_recycle)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_to_refresh_layout)

    private fun updateNotices(noticeInfoList: ArrayList<NoticeReadState>) {
        notices = noticeInfoList
        bindList()
    }

    /**
     * Only the id is passed, so the detail screen always fetches the notice itself.
     */
    private fun openNoticeDetail(notice: NoticeReadState) {
        startActivityForResult(intentFor<NoticesDetailActivity>("noticeId" to notice.noticeHead.id, "clazz" to clazz), MainContainerFragment.REQUEST_CODES.getNoticeRequestCode())
    }

    /**
     * A fresh adapter is built on each call. When the list is empty, the empty view is inflated
     * against the RecyclerView's parent without being attached, and the adapter takes ownership of
     * it.
     */
    private fun bindList() {
        val noticesAdapter = NoticesAdapter(notices, this, { openNoticeDetail(it) })
        noticesRecycle.layoutManager = LinearLayoutManager(this)
        noticesRecycle.adapter = noticesAdapter

        if (notices.isEmpty()) {
            val view = layoutInflater.inflate(R.layout.filter_empty_notice_view, noticesRecycle.parent as ViewGroup, false)
            noticesAdapter.setEmptyView(view)
        }
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setActionBarTitle("通知列表")
        this.clazz = intent.getSerializableExtra("clazz") as Clazz?
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Unlike the first load in MemberInfoActivity, the spinner is switched on here, so the
        // first load is visible. It is cleared in onRefresh's doAfterTerminate.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are told apart by resultCode. A notice-code result carries the viewed noticeId,
        // and that entry is flagged read locally without a refetch. An id not in the list is ignored.
        if (resultCode == MainContainerFragment.REQUEST_CODES.getNoticeRequestCode()) {
            val id = data!!.getLongExtra("noticeId", 0)
            notices.find { it.noticeHead.id == id }?.readed = true
        }

        // The matching entry takes the edited notice.
        if (resultCode == com.ll100.leaf.ui.student_me.NoticesDetailActivity.Companion.requestCode) {
            val updatedNotice = data!!.getSerializableExtra("notice") as Notice
            notices.find { it.noticeHead.id == updatedNotice.id }?.noticeHead = updatedNotice
        }

        // A new entry is added at the end. For example, a list of 3 notices becomes 4, with the
        // added notice last.
        if (resultCode == ClazzActivity.refreshCode) {
            val addedInfo = data!!.getSerializableExtra("NoticeHeadInfo") as NoticeReadState
            notices.add(addedInfo)
        }
        // Runs for every result, including ones that matched no branch, so the adapter is rebuilt
        // even when nothing changed.
        bindList()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Sets only the result code, with no data intent.
        setResult(MainContainerFragment.REQUEST_CODES.getNoticeRequestCode())
        super.onBackPressed()
    }

    /**
     * configureRequest runs before addChannelFilters. On error the current list stays as it is,
     * and the spinner is cleared in both cases.
     */
    override fun onRefresh() {
        val request = NoticeHeadInfosRequest()
        request.configureRequest()
        request.addChannelFilters()
        invokeRequestBackground(request).observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    updateNotices(it)
                }, {
                    alertError(it)
                })
    }

    /**
     * Generic wrapper so each request's result type flows through the base class's executeRequest.
     */
    private fun <T> invokeRequestBackground(request: JsonRequest<out T>): Observable<T> = executeRequest(request)
}
