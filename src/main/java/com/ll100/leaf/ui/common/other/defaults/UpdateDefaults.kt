package com.ll100.leaf.ui.common.other.defaults

import com.ll100.leaf.MainApplication
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor

/**
 * The update settings a new install starts with: the stable release channel. The companion also
 * holds the update checks the screens run when they come to the front.
 */
class UpdateDefaults(val channel: String) {
    companion object {
        fun load(): UpdateDefaults = UpdateDefaults("stable")

        /**
         * The signed-in screens: the app's update broadcast, whose receiver asks the upgrade
         * service and opens UpdateDialogActivity when there is something to offer.
         */
        fun update(activity: BaseActivity) {
            (activity.application as MainApplication).sendUpdateBroadcast()
        }

        /**
         * The login screen: asks the upgrade service itself and opens UpdateDialogActivity with the
         * answer ("appReleasePack") when an upgrade is required or a newer release exists. A failed
         * check offers nothing.
         */
        fun check(activity: BaseActivity) {
            activity.app.smallCoinManager.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    if ((info.mustUpgrade || info.newReleases.isNotEmpty()) && !activity.isFinishingOrDestroyed()) {
                        activity.startActivity(activity.intentFor<UpdateDialogActivity>("appReleasePack" to info))
                    }
                }, { })
        }
    }
}
