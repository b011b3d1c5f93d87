/*
 * Shows a single notice and handles what the user can do from it. The notice is taken from the
 * "notice" extra, or, when that is absent, fetched by the "noticeId" extra. Displaying it fills
 * the views, shows a link button when the notice has a URL, and sends a mark-read request. For
 * teachers it can also add an edit action. An edit result is forwarded to the caller with code
 * 104, and Back returns the notice id with the notice request code so the list can flag that entry
 * as read.
 */
package com.ll100.leaf.ui.student_me

import com.ll100.common.layout.ActivityLayout
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.client.MarkNoticeReadRequest
import com.ll100.leaf.client.NoticeRequest
import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.model.Notice
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.UrlLauncher
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@ActivityLayout(R.layout.activity_broadcast_detail)
class NoticesDetailActivity : BaseActivity3() {
    /**
     * Read from the intent. It is needed only for the teacher edit action, which is offered only
     * when it is non-null.
     */
    var clazz: Clazz? = null
        private set

    /**
     * Set from the intent or by showNotice, and read by loadNotice and onBackPressed.
     */
    private var notice: Notice? = null
    /**
     * Falls back to 0 when the intent has no "noticeId" extra.
     */
    private var noticeId: Long = 0

    val footerView: RelativeLayout by bindView(R.id.notice_detail_layout)

    val gotoTextView: TextView by bindView(R.id.notice_go_text)

    val publishedOnTextView: TextView by bindView(R.id.broadcast_detail_date)

    val contentTextView: TextView by bindView(R.id.broadcast_detail_content)

    val creatorName: TextView by bindView(R.id.broadcast_detail_people)

    /**
     * A notice already in hand is emitted directly with no network call. Otherwise it is requested
     * by noticeId, so a list opened only with an id always triggers a fetch.
     */
    private fun loadNotice(): Observable<Notice> {
        notice?.let {
            return Observable.just(it)
        }
        val request = NoticeRequest()
        request.setNoticeId(noticeId)
        return invokeRequestBackground(request)
                .map { it }
    }

    /**
     * Stores the notice first, so that Back reports its id even when it was fetched rather than
     * passed in. Content and expiry are read through a cast to ExpirableNotice.
     */
    private fun showNotice(notice: Notice) {
        this.notice = notice
        setActionBarTitle(notice.title)
        publishedOnTextView.text = DateFormats.formatDate(notice.publishedAt, DateFormats.datePattern)
        contentTextView.text = (notice as ExpirableNotice).content
        creatorName.text = notice.publisherName
        val url = notice.url
        // The button is shown only for a non-null, non-blank URL. For example, a URL of "   "
        // hides it.
        if (!url.isNullOrBlank()) {
            gotoTextView.visibility = View.VISIBLE
            gotoTextView.setOnClickListener { UrlLauncher.openUrl(this, notice.url!!) }
        } else {
            gotoTextView.visibility = View.GONE
        }

        // The mark-read request is sent every time a notice is shown, including one passed in the
        // intent. Its success is ignored, and only an error raises an alert.
        val request = MarkNoticeReadRequest()
        request.configureRequest()
        request.setNotice(notice.id)
        invokeRequestBackground(request).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, {
                    alertError(it)
                })

        // The edit action requires all three conditions: a teacher account, a notice that has not
        // expired, and a known clazz. It launches the editor with 104 as the request code.
        if (currentAccount().isTeacher && !(notice as ExpirableNotice).isExpired && clazz != null) {
            setMenuAction("编辑", View.OnClickListener {
                startActivityForResult(intentFor<EditNoticeActivity>("notice" to notice, "clazz" to clazz), requestCode)
            })
        }
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        this.notice = intent.getSerializableExtra("notice") as Notice?
        this.clazz = intent.getSerializableExtra("clazz") as Clazz?
        this.noticeId = intent.getLongExtra("noticeId", 0)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        updateBottomPadding(footerView)
        // Lets long content scroll inside the TextView itself.
        contentTextView.movementMethod = ScrollingMovementMethod.getInstance()
        loadNotice()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showNotice(it)
                }, {
                    alertError(it)
                })
    }

    /**
     * A result whose resultCode is 104 carries the edited notice. It is passed on unchanged with
     * the same code, and this screen closes so the caller can replace its copy.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == com.ll100.leaf.ui.student_me.NoticesDetailActivity.Companion.requestCode) {
            val editedNotice = data?.getSerializableExtra("notice") as Notice
            val intent = Intent()
            intent.putExtra("notice", editedNotice)
            setResult(com.ll100.leaf.ui.student_me.NoticesDetailActivity.Companion.requestCode, intent)
            finish()
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Uses the passed-in or loaded notice, else the noticeId extra. The caller uses this id to
        // mark its list entry as read.
        intent.putExtra("noticeId", notice?.id ?: noticeId)
        // This is the result code that NoticesListActivity.onActivityResult checks before reading
        // the noticeId extra.
        setResult(MainContainerFragment.REQUEST_CODES.getNoticeRequestCode(), intent)
        super.onBackPressed()
    }

    private fun <T> invokeRequestBackground(request: JsonRequest<out T>): Observable<T> = executeRequest(request)

    /**
     * Used both as the request code for the edit screen and as the result code that carries an
     * edited notice, here and in NoticesListActivity.
     */
    companion object {
        val requestCode = 104
    }
}
