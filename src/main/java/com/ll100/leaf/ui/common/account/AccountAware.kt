package com.ll100.leaf.ui.common.account

import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.model.Account
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus

/**
 * A screen that shows the signed-in account. Once it is up it announces the account it shows
 * (notifyAccountLoaded); onAccountBound then brings the account up to date from the server, stores
 * it and posts it again, so every screen listening for Account (badges, profile) shows the new one.
 */
interface AccountAware {

    fun onAccountBound(activity: BaseActivity3) {
        val request = AccountRequest()
        request.prepare()
        activity.executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ account ->
                activity.session.updateAccount(account)
                EventBus.getDefault().post(account)
            }, { error ->
                // Only a refused token is worth a dialog (it signs out); other failures keep the
                // stored account.
                if (error is ClientUnauthorizedException) {
                    activity.alertError(error)
                }
            })
    }

    fun notifyAccountLoaded(activity: BaseActivity3, account: Account) {
        EventBus.getDefault().post(account)
        onAccountBound(activity)
    }
}
