/*
 * Decides whether to show the privacy dialog. If either accepted revision is missing, the dialog
 * shows at once unless dialogSuppressed is set. Otherwise both the privacy and teenager privacy
 * pages are fetched, and the dialog shows only when a page's revision is newer than the accepted
 * one.
 */
package com.ll100.leaf.startup

import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CommonsPageRequest
import com.ll100.leaf.model.Page
import com.ll100.leaf.ui.others.PrivacyDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

class PrivacyChecker(val activity: BaseActivity) {


    var privacyPage: Page? = null
    var teenagerPrivacyPage: Page? = null

    var dialog: PrivacyDialog? = null
    var dialogSuppressed: Boolean = false

    fun showPrivacyIfNeeded() {
        // Any dialog already showing is dismissed first, so repeated calls do not stack dialogs.
        activity.dismissDialog(dialog)

        val acceptedPrivacyRevision = activity.session.acceptedPrivacyRevision().get()
        val acceptedTeenagerPrivacyRevision = activity.session.acceptedTeenagerPrivacyRevision().get()

        if (acceptedPrivacyRevision != null && acceptedTeenagerPrivacyRevision != null) {
            // zip waits for both requests and stores both pages before the subscriber compares
            // them. A failure in either request goes to alertError instead.
            Observable.zip(fetchPage("privacy"), fetchPage("teenager_privacy"), BiFunction<Page, Page, Unit> { privacyPage, teenagerPrivacyPage ->
                this@PrivacyChecker.privacyPage = privacyPage
                this@PrivacyChecker.teenagerPrivacyPage = teenagerPrivacyPage
            })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Unit> {
                    // For example, accepted revisions 3 and 2 against server revisions 3 and 2
                    // return here, while a privacy revision of 4 shows the dialog.
                    if (this@PrivacyChecker.privacyPage!!.revision <= acceptedPrivacyRevision && this@PrivacyChecker.teenagerPrivacyPage!!.revision <= acceptedTeenagerPrivacyRevision) {
                        return@Consumer
                    }
                    dialog = PrivacyDialog(activity, null, null, this@PrivacyChecker)
                    dialog!!.show()
                }, Consumer<Throwable> { error -> activity.alertError(error) })
        } else {
            if (dialogSuppressed) {
                return
            }

            dialog = PrivacyDialog(activity, null, null, this@PrivacyChecker)
            dialog!!.show()
        }
    }

    private fun fetchPage(slug: String): Observable<Page> {
        return activity.executeRequest(
            CommonsPageRequest().apply {
                configureRequest()
                setSlug(slug)
            }
        ).observeOn(AndroidSchedulers.mainThread())
    }
}
