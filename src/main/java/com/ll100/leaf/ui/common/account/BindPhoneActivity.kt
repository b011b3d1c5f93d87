package com.ll100.leaf.ui.common.account

import android.view.View
import com.ll100.leaf.client.PhoneChange
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor

/**
 * Binds a (new) phone to the signed-in account with the code sent to it. The changed account is
 * stored and posted to the screens showing it. Opened from the login with extra "upgrade" = true
 * (an account to upgrade that has no phone yet), the upgrade follows.
 */
class BindPhoneActivity : SmsFormActivity() {
    override val smsType = "bind_phone"
    override val signedIn = true

    override fun setupForm() {
        setToolbarTitle("绑定手机")
        val current = currentAccount().phone
        if (!current.isNullOrEmpty()) {
            hintTextView.visibility = View.VISIBLE
            hintTextView.text = "当前手机号: $current"
        }
    }

    override fun submit() {
        showProgress("正在绑定")
        val request = PhoneChange()
            .submit()
            .setUnconfirmedPhone(phone())
            .setSmsConfirmationAnswer(code())
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ account ->
                dismissCurrentDialog()
                session.updateAccount(account)
                EventBus.getDefault().post(account)
                if (intent.getBooleanExtra("upgrade", false)) {
                    startActivity(intentFor<AccountUpgradeActivity>())
                    finish()
                } else {
                    alertDialogAndFinish("手机号已绑定")
                }
            }, { error ->
                showError(error)
            })
    }
}
