package com.ll100.leaf.ui.common.account

import com.ll100.leaf.client.ForgetPasswordConfirmRequest
import com.ll100.leaf.client.ResetPasswordRequest
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Sets a new password for the account of a phone: the code sent to the phone is confirmed, which
 * gives a reset token, and the new password is set with it. The login screen is shown again.
 */
class ForgetPasswordActivity : SmsFormActivity() {
    override val smsType = "reset_password"

    override fun setupForm() {
        setToolbarTitle("找回密码")
        showPasswordFields()
        submitButton.text = "重置密码"
    }

    override fun submit() {
        showProgress("正在重置密码")
        val confirm = ForgetPasswordConfirmRequest()
        confirm.confirm()
        confirm.setUnconfirmedPhone(phone())
        confirm.setSmsConfirmationAnswer(code())
        executeRequest(confirm)
            .flatMap { user ->
                val reset = ResetPasswordRequest()
                reset.prepare()
                reset.setId(user.resetPasswordToken)
                reset.setPassword(password())
                reset.setPasswordConfirmation(passwordConfirmation())
                executeRequest(reset)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissCurrentDialog()
                alertDialogAndFinish("密码已重置, 请使用新密码登录")
            }, { error ->
                showError(error)
            })
    }
}
