/*
 * A dialog that cannot be cancelled asks the user to accept the privacy page and the teenager
 * privacy page. onCreate hides both summaries, disables agree and starts loading. If both pages
 * were supplied, they are shown at once; otherwise both are fetched by slug together, and a
 * failure shows a retry link that reruns the load. Agreeing stores both page revisions in the
 * session, sets privacyChecker.dialogSuppressed and dismisses the dialog, while ignoring leads to
 * an exit prompt that can finish every activity and end the process.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CommonsPageRequest
import com.ll100.leaf.model.Page
import com.ll100.leaf.startup.PrivacyChecker
import com.ll100.leaf.utils.ColorUtils
import com.ll100.bang_speak.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

class PrivacyDialog(val activity: BaseActivity, var privacyPage: Page?, var teenagerPrivacyPage: Page?, val privacyChecker: PrivacyChecker) :
    AlertDialog(activity) {

    /**
     * These lazy view bindings resolve against the dialog layout, so they can be used only after
     * setContentView in onCreate.
     */
    val contentHeadTextView by bindView<TextView>(R.id.wechat_content)
    val ignoreButton by bindView<TextView>(R.id.ignore_button)
    val agreeButton by bindView<MaterialButton>(R.id.privacy_agree_button)
    val privacySummaryTextView by bindView<TextView>(R.id.privacy_summary)
    val teenagerPrivacySummaryTextView by bindView<TextView>(R.id.teenager_privacy_summary)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy)
        // Back presses and outside taps cannot close the dialog, so the user has to go through
        // agree or the exit prompt.
        setCancelable(false)
        // Without LinkMovementMethod, the ClickableSpans in the header (page links and retry)
        // would not receive taps.
        contentHeadTextView.movementMethod = LinkMovementMethod.getInstance()
        ignoreButton.setOnClickListener {
            AlertDialog.Builder(activity).apply {
                setTitle("温馨提示")
                setCancelable(false)
                setMessage("若您不同意本隐私权政策, 很遗憾我们将无法为您提供服务。")
                setPositiveButton("退出应用") { _, _ ->
                    exitApp()
                }
                // "再次查看" only closes the prompt and leaves the privacy dialog showing.
                setNegativeButton("再次查看") { _, _ -> }
                show()
            }
        }
        privacySummaryTextView.visibility = View.GONE
        teenagerPrivacySummaryTextView.visibility = View.GONE
        // Agree stays disabled until both pages are present, because its click handler
        // dereferences both with !!.
        disableAgree()
        loadPrivacyPages()
    }

    private fun disableAgree() {
        agreeButton.isEnabled = false
        agreeButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.text_muted_color))
    }

    private fun enableAgree() {
        agreeButton.isEnabled = true
        agreeButton.setBackgroundColor(ColorUtils.getPrimaryColor(activity))
    }

    private fun exitApp() {
        // After 500 ms, it finishes every activity in the task affinity and then ends the process.
        Handler().postDelayed({
            activity.finishAffinity()
            System.exit(0)
        }, 500)
    }

    private fun buildPageSummary(page: Page): String {
        // With title "T" and a null summary, this gives "T:\n 请点击《T》查看详情".
        return "${page.title}:\n " + (page.summary ?: "请点击《${page.title}》查看详情")
    }

    private fun showContent() {
        enableAgree()
        agreeButton.setOnClickListener {
            // Set on every agree tap.
            privacyChecker.dialogSuppressed = true
            // Both !! calls hold because showContent runs only after both pages have been set.
            activity.session.acceptedPrivacyRevision().set(privacyPage!!.revision)
            activity.session.acceptedTeenagerPrivacyRevision().set(teenagerPrivacyPage!!.revision)

            this@PrivacyDialog.dismiss()
        }
        val content = "感谢您对「${context.resources.getString(R.string.app_name)}」一直以来的信任!\n" +
                "我们依据最新的监管要求更新了"
        val contentBuilder = SpannableStringBuilder(content).apply {
            append(buildPageLink(privacyPage!!))
            append(" 和 ")
            append(buildPageLink(teenagerPrivacyPage!!))
            append(", 特向您说明如下：")
        }
        contentHeadTextView.text = contentBuilder
        privacySummaryTextView.visibility = View.VISIBLE
        privacySummaryTextView.text = buildPageSummary(privacyPage!!)
        teenagerPrivacySummaryTextView.visibility = View.VISIBLE
        teenagerPrivacySummaryTextView.text = buildPageSummary(teenagerPrivacyPage!!)
    }

    private fun buildPageLink(page: Page): SpannableString {
        return SpannableString("《${page.title}》").apply {
            // Both spans cover the whole string, and EXCLUSIVE_EXCLUSIVE keeps text appended next
            // to it from picking up the colour or the link.
            setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.student_theme)), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(PageLinkSpan(activity, page), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun requestPage(slug: String): Observable<Page> {
        // configureRequest runs before the slug is set, and results are delivered on the main
        // thread.
        return activity.executeRequest(CommonsPageRequest().apply { configureRequest();setSlug(slug) }).observeOn(AndroidSchedulers.mainThread())
    }

    private fun loadPrivacyPages() {
        // This placeholder stays until the pages are shown or the failure text replaces it.
        this.contentHeadTextView.text = "正在加载，请稍后...."
        // Pages passed to the constructor skip the network entirely.
        if (privacyPage != null && teenagerPrivacyPage != null) {
            showContent()
            return
        }
        // zip emits only after both requests succeed, and either failure goes to the error
        // consumer. The BiFunction stores the pages in the fields and returns Unit, so the success
        // consumer only calls showContent.
        Observable
            .zip(
                requestPage("privacy"),
                requestPage("teenager_privacy"),
                BiFunction { privacyPage: Page, teenagerPrivacyPage: Page ->
                    this.privacyPage = privacyPage
                    this.teenagerPrivacyPage = teenagerPrivacyPage
                }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(Action {
                // This runs after either success or failure, once the stream terminates.
                activity.dismissCurrentDialog()
            })
            .subscribe(Consumer {
                this.showContent()
            }, Consumer {
                // On failure, the summaries are hidden and the header is replaced with a "重试" link
                // whose RetrySpan starts loadPrivacyPages again.
                this.disableAgree()
                val spannableStringBuilder = SpannableStringBuilder("加载失败....  ")
                val spannableString = SpannableString("重试").apply {
                    setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.student_theme)), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(RetrySpan(), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                spannableStringBuilder.append(spannableString)
                contentHeadTextView.text = spannableStringBuilder
                privacySummaryTextView.visibility = View.GONE
                teenagerPrivacySummaryTextView.visibility = View.GONE
            })
    }

    inner class RetrySpan : ClickableSpan() {
        override fun onClick(widget: View) {
            // The fields are assigned only when both requests succeed, so a retry after a failure
            // fetches both pages again.
            this@PrivacyDialog.loadPrivacyPages()
        }
    }

    inner class PageLinkSpan(
        private val activity: BaseActivity, private val page: Page
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            // The loaded Page is passed as the "page" extra, so PageActivity shows it without
            // requesting it again.
            activity.startActivity(
                activity.intentFor<PageActivity>(
                    "page" to page
                )
            )
        }
    }
}
