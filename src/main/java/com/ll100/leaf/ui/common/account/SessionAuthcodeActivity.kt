package com.ll100.leaf.ui.common.account

import android.content.Intent
import com.ll100.leaf.client.AccessTokenRequest

/**
 * Logs in with a phone and the code sent to it. The token is kept like a password login's; the
 * account goes back to SessionActivity (result SessionActivity.accountResult, extra "account"),
 * which opens the account's home.
 */
class SessionAuthcodeActivity : SmsFormActivity() {
    override val smsType = "login"

    override fun setupForm() {
        setToolbarTitle("验证码登录")
        submitButton.text = "登录"
    }

    override fun submit() {
        showProgress("正在登录")
        val request = AccessTokenRequest()
        request.setLogin(phone())
        request.setAuthcode(code())
        signIn(request) { account ->
            setResult(SessionActivity.accountResult, Intent().putExtra("account", account))
            finish()
        }
    }
}
