/*
 * Checks the three password fields locally, then sends a PasswordChangeRequest; on success the
 * session's account is replaced and the screen closes with a notice. The local checks stop at the
 * first problem: an empty current or new password first, then a confirmation that differs. On
 * failure the server's field errors are matched to layouts through the fields map, and anything
 * else goes to an alert.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.PasswordChangeRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Changes the signed-in account's password. The server checks the current password and the
 * confirmation; its field errors show under the fields.
 */
@ActivityLayout(R.layout.activity_user_password)
class UserPasswordActivity : BaseActivity3() {
    val currentPasswordLayout: TextInputLayout by bindView(R.id.current_password_layout)
    val currentPasswordEditText: EditText by bindView(R.id.current_password_edittext)
    val passwordLayout: TextInputLayout by bindView(R.id.new_password_layout)
    val passwordEditText: EditText by bindView(R.id.new_password_edittext)
    val confirmationLayout: TextInputLayout by bindView(R.id.new_password_confirmation_layout)
    val confirmationEditText: EditText by bindView(R.id.new_password_confirmation_edittext)
    val submitButton: Button by bindView(R.id.password_submit_button)

    /**
     * A getter, so the map is rebuilt on each read; its keys are the server's field names, used
     * both to clear all three errors before a submit and to place invalid-request errors.
     */
    private val fields: Map<String, TextInputLayout>
        get() = mapOf(
            "current_password" to currentPasswordLayout,
            "password" to passwordLayout,
            "password_confirmation" to confirmationLayout
        )

    override fun loadData(savedInstanceState: Bundle?) {
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        submitButton.setOnClickListener { submit() }
    }

    private fun submit() {
        fields.values.forEach { it.error = null }
        val currentPassword = currentPasswordEditText.text.toString()
        val password = passwordEditText.text.toString()
        val confirmation = confirmationEditText.text.toString()
        // Only one field gets the message: when both are empty, only the current password layout
        // is marked.
        if (currentPassword.isEmpty() || password.isEmpty()) {
            (if (currentPassword.isEmpty()) currentPasswordLayout else passwordLayout).error = "不能为空"
            return
        }
        // Reached only with both passwords filled, so an empty confirmation next to a filled new
        // password fails here.
        if (password != confirmation) {
            confirmationLayout.error = "两次输入的密码不一致"
            return
        }
        hideKeyboard()
        showProgress("正在修改密码")
        val request = PasswordChangeRequest()
            .prepare()
            .currentPassword(currentPassword)
            .password(password)
            .passwordConfirmation(confirmation)
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ account ->
                dismissCurrentDialog()
                session.updateAccount(account)
                alertDialogAndFinish("密码已修改")
            }, { error ->
                dismissCurrentDialog()
                // The field path is taken only when at least one error key names a field in the
                // map; otherwise the whole error goes to alertError, so an invalid request with no
                // known field still shows something.
                if (error is ClientRequestInvalidException && error.errors.errors.keys.any { it in fields }) {
                    for ((field, messages) in error.errors.errors) {
                        // Keys with no layout here are skipped by the safe call, and each field
                        // shows only its first message.
                        fields[field]?.error = messages.firstOrNull()
                    }
                } else {
                    alertError(error)
                }
            })
    }
}
