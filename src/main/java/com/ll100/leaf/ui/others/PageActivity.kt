/*
 * Shows a content page as HTML in a web view, taking the Page from the "page" extra when one was
 * passed and otherwise fetching it by the "slug" extra through CommonsPageRequest. loadData sets
 * slug first and then calls loadPage, which reads slug when it has to fetch. When an account is
 * signed in, a menu action deletes the stored accepted privacy revision and logs out.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.CommonsPageRequest
import com.ll100.leaf.model.Page
import com.ll100.leaf.ui.common.widget.CommonWebView
import com.ll100.bang_speak.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

class PageActivity : BaseActivity3() {

    /**
     * Assigned in loadData before loadPage reads it; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var slug: String

    val webView: CommonWebView by bindView(R.id.web_view)

    override fun setupContentView() {
        super.setupContentView()

        setContentView(R.layout.activity_page)

        // The revoke menu action is added only when the session holds a current account.
        if (session.currentAccount().get() != null) {
            setMenuAction("撤回", View.OnClickListener {
                // The dialog's Int result passes through ZeroPredicate, and the revoke steps run
                // in doOnNext.
                confirmDialog(
                    "温馨提示",
                    "撤回同意该协议后将自动退出登陆，是否确定执行撤回操作？",
                    "确定",
                    "取消"
                ).map(ZeroPredicate).doOnNext(Consumer {
                    session.acceptedPrivacyRevision().delete()
                    logout()
                }).subscribe()
            })
        }
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        // When a page is passed, its slug is used; otherwise the "slug" extra is required, and the
        // !! calls throw if it is missing.
        val page = intent.extras?.getSerializable("page") as Page?
        slug = page?.slug ?: intent.extras!!.getString("slug")!!
        webView.settings.savePassword = false

        // Switches to the main thread so the view updates run there, whether the page was passed
        // in or fetched.
        loadPage(page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                dismissCurrentDialog()

                setActionBarTitle(it.title)
                webView.setBackgroundColor(ContextCompat.getColor(this, R.color.default_background_color))
                webView.loadDataWithBaseURL("", it.contentHtml, "text/html", "UTF-8", null)
            }, Consumer {
                alertError(it)
            })
    }

    /**
     * A passed page is emitted at once with no request, which is how links from PrivacyDialog
     * avoid fetching again.
     */
    private fun loadPage(page: Page?): Observable<Page> {
        return if (page != null) {
            Observable.just(page)
        } else {
            executeRequest(CommonsPageRequest().apply {
                configureRequest()
                setSlug(this@PageActivity.slug)
            })
        }
    }
}
