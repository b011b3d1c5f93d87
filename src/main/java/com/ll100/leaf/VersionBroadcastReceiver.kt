/*
 * Handles the app's update broadcast. At most one successful check per day subscribes to the push
 * registrar's upgrade info, and UpdateDialogActivity opens when an upgrade is mandatory or new
 * releases exist.
 */
package com.ll100.leaf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import com.ll100.small_coin.model.UpgradeInfo
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import org.joda.time.LocalDate

class VersionBroadcastReceiver : BroadcastReceiver() {
    /**
     * Set only when upgrade info arrives, so after an error or no event a later broadcast the same
     * day checks again.
     */
    var lastCheckDate: LocalDate? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (LocalDate.now() == lastCheckDate) return

        val application = context.applicationContext as MainApplication
        application.smallCoinManager.observeEvents().subscribe({ info: UpgradeInfo ->
            lastCheckDate = LocalDate.now()
            if (info.mustUpgrade || !info.newReleases.isEmpty()) {
                val start = context.intentFor<UpdateDialogActivity>("appReleasePack" to info)
                // NEW_TASK is needed because a receiver's context is not an activity.
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(start)
            }
        }, UpdateErrorIgnorer)
    }

    private object UpdateErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Errors are ignored
        }
    }

    companion object {
        private const val UPDATE_ACTION = "com.ll100.leaf.UPDATE"
        private const val EXTRA_TARGET_REVISION = "target_revision"

        val updateAction: String
            get() = UPDATE_ACTION

        val targetRevisionExtra: String
            get() = EXTRA_TARGET_REVISION
    }
}
