package com.ll100.leaf.startup

import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.CommonsPageRequest
import com.ll100.leaf.model.Page
import com.ll100.leaf.ui.others.PrivacyDialog
import h.a.i_2
import h.a.t.b
import h.a.t.d_2

/**
 * Shows the privacy dialog when either document was never accepted, or when a server revision is
 * newer than the accepted one.
 */
class PrivacyChecker(val activity: BaseActivity) {


    var privacyPage: Page? = null
    var teenagerPrivacyPage: Page? = null

    var dialog: PrivacyDialog? = null
    var dialogSuppressed: Boolean = false

    fun showPrivacyIfNeeded() {
        // Closes any open dialog first, so repeated calls leave at most one showing.
        activity.dismissDialog(dialog)

        val acceptedPrivacyRevision = activity.session.acceptedPrivacyRevision().get()
        val acceptedTeenagerPrivacyRevision = activity.session.acceptedTeenagerPrivacyRevision().get()

        if (acceptedPrivacyRevision != null && acceptedTeenagerPrivacyRevision != null) {
            i_2.A0(fetchPage("privacy"), fetchPage("teenager_privacy"), b<Page, Page, Unit> { privacyPage, teenagerPrivacyPage ->
                this@PrivacyChecker.privacyPage = privacyPage
                this@PrivacyChecker.teenagerPrivacyPage = teenagerPrivacyPage
            })
                .T(h.a.r.c.a.a())
                .j0(d_2<Unit> {
                    // Equal revisions count as accepted. With 3 accepted, server revision 3 shows
                    // nothing and 4 shows the dialog.
                    if (this@PrivacyChecker.privacyPage!!.revision <= acceptedPrivacyRevision && this@PrivacyChecker.teenagerPrivacyPage!!.revision <= acceptedTeenagerPrivacyRevision) {
                        return@d_2
                    }
                    dialog = PrivacyDialog(activity, null, null, this@PrivacyChecker)
                    dialog!!.show()
                }, d_2<Throwable> { error -> activity.alertError(error) })
        } else {
            // Only blocks the never-accepted case; a newer revision still shows the dialog.
            if (dialogSuppressed) {
                return
            }

            dialog = PrivacyDialog(activity, null, null, this@PrivacyChecker)
            dialog!!.show()
        }
    }

    private fun fetchPage(slug: String): i_2<Page> {
        return activity.executeRequest(
            CommonsPageRequest().apply {
                configureRequest()
                this.slug = slug
            }
        ).T(h.a.r.c.a.a())
    }
}
