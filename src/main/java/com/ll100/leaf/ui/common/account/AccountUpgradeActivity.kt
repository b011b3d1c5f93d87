package com.ll100.leaf.ui.common.account

import android.view.View
import com.ll100.leaf.client.AccountUpgrade

/**
 * The upgrade an account needs after login (requireUpgrade): the code sent to the account's bound
 * phone is confirmed, the server answers with a new token, and the upgraded account's home opens.
 */
class AccountUpgradeActivity : SmsFormActivity() {
    override val smsType = "upgrade"
    override val signedIn = true

    override fun setupForm() {
        setToolbarTitle("账号升级")
        hintTextView.visibility = View.VISIBLE
        hintTextView.text = "为保障账号安全, 请验证绑定的手机号后继续使用"
        phoneEditText.setText(currentAccount().phone)
        phoneEditText.isEnabled = false
        submitButton.text = "升级"
    }

    override fun submit() {
        showProgress("正在升级")
        val request = AccountUpgrade()
        request.submit()
        request.setSmsConfirmationAnswer(code())
        signIn(request) { account ->
            session.updateAccount(account)
            startActivity(SessionActivity.homeIntent(this, account))
            finish()
        }
    }
}
