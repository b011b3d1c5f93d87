package com.ll100.leaf.ui.common.account

import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.ProfileUpdate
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

/**
 * Saves what [change] sets on the profile; the changed account is stored and posted to the screens
 * showing it, and the screen closes.
 */
fun BaseActivity3.saveProfile(change: ProfileUpdate.() -> Unit) {
    showProgress("正在保存")
    val request = ProfileUpdate()
    request.submit()
    request.change()
    executeRequest(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ account ->
            dismissCurrentDialog()
            session.updateAccount(account)
            EventBus.getDefault().post(account)
            finish()
        }, { error ->
            dismissCurrentDialog()
            alertError(error)
        })
}
