package com.ll100.leaf.ui.common.widget

import android.app.AlertDialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.MarkNoticeReadRequest
import com.ll100.leaf.client.NoticeRequest
import com.ll100.leaf.client.NoticeHeadInfosRequest
import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.model.Notice
import com.ll100.leaf.model.NoticeReadState
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.UrlLauncher
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

/**
 * Modal dialog for one notice, built from the notice's head info and filled with the detail loaded
 * in onCreate.
 */
class NoticeDialog(val userBaseActivity: BaseActivity3, private val noticeHeadInfo: NoticeReadState) : AlertDialog(userBaseActivity) {
    val titleTextView: TextView by bindView(R.id.notice_dialog_title)
    val publishNameTextView: TextView by bindView(R.id.dialog_publish_name)
    val publishTimeTextView: TextView by bindView(R.id.dialog_publish_time)
    val contentTextView: TextView by bindView(R.id.notice_dialog_content)
    val dismissButton: Button by bindView(R.id.notice_dialog_dismiss_button)
    val leaveForButton: Button by bindView(R.id.notice_dialog_go_button)

    /**
     * The mark-read response is ignored; only its errors are shown.
     */
    private object NoopStringConsumer : Consumer<String> {
        override fun accept(response: String) {
            // Do nothing
        }
    }

    private class NoticeListConsumer(private val activity: BaseActivity3) : Consumer<ArrayList<NoticeReadState>> {
        override fun accept(noticeList: ArrayList<NoticeReadState>) {
            // Only the first entry matters, since showUnreadNotices asks for at most one.
            if (noticeList.isNotEmpty()) {
                val noticeDialog = NoticeDialog(activity, noticeList.first())
                noticeDialog.show()
            }
        }
    }

    private class NoticeErrorConsumer(private val activity: BaseActivity3) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            activity.alertError(error)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_notice)
        // The dialog is not cancelable, so it closes only through the dismiss or go buttons.
        setCancelable(false)

        // Title and publisher come straight from the head info, so they show before the detail
        // request finishes.
        val notice = noticeHeadInfo.noticeHead

        titleTextView.text = notice.title
        publishNameTextView.text = notice.publisherName
        // The progress dialog is closed on both the success path and the error path of the detail
        // request.
        userBaseActivity.showProgress("加载中, 请稍后.....")
        // The request result is moved to the main thread before it touches views.
        fetchNoticeDetail().observeOn(AndroidSchedulers.mainThread()).subscribe({ detail ->
            publishTimeTextView.text = DateFormats.formatChineseDate(detail.expiredAt, DateFormats.minutePattern)
            contentTextView.text = detail.content
            userBaseActivity.dismissCurrentDialog()
        }, { error ->
            userBaseActivity.dismissCurrentDialog()
            userBaseActivity.alertError(error)
        })

        contentTextView.movementMethod = ScrollingMovementMethod.getInstance()
        // Closing the dialog marks the notice read first; that request goes on after the dialog is
        // gone.
        dismissButton.setOnClickListener {
            sendReadRequest(notice)
            dismiss()
        }

        // The go button is shown only when the notice has a non-blank url, which also makes the !!
        // below hold.
        if (!notice.url.isNullOrBlank()) {
            leaveForButton.visibility = View.VISIBLE
            leaveForButton.setOnClickListener {
                sendReadRequest(notice)
                UrlLauncher.openUrl(userBaseActivity, notice.url!!)
                dismiss()
            }
        }
    }

    private fun sendReadRequest(notice: Notice) {
        userBaseActivity.executeRequest(MarkNoticeReadRequest().apply {
            configureRequest()
            setNotice(notice.id)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(NoopStringConsumer, { error ->
            userBaseActivity.alertError(error)
        })
    }

    fun fetchNoticeDetail(): Observable<ExpirableNotice> {
        val request = NoticeRequest().apply {
            setNoticeId(noticeHeadInfo.noticeHead.id)
        }
        // Unlike the other requests here, this one skips configureRequest and sets only the notice
        // id.
        return userBaseActivity.executeRequest(request)
    }

    companion object {
        /**
         * Fetches at most one notice that passes the unread, modal, channel and availability
         * filters, and shows it in a NoticeDialog. An empty result shows nothing. Errors are shown
         * through the activity's error alert.
         */
        fun showUnreadNotices(activity: BaseActivity3) {
            activity.executeRequest(NoticeHeadInfosRequest().apply {
                configureRequest()
                addChannelFilters()
                applyUnreadedFlag()
                applyModalFlag()
                applyAvailableFilter()
                setLimit(1)
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(NoticeListConsumer(activity), NoticeErrorConsumer(activity))
        }
    }
}
