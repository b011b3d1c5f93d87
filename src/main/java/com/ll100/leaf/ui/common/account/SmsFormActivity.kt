package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.AuthSession
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * The base of the text-message forms (layout activity_sms_form): a phone, a code and its send
 * button, and the new password fields for the screens that show them. A 422's field errors are
 * shown under their fields; other errors in a dialog.
 */
@ActivityLayout(R.layout.activity_sms_form)
abstract class SmsFormActivity : BaseActivity3() {
    val hintTextView: TextView by bindView(R.id.sms_hint_text)
    val phoneLayout: TextInputLayout by bindView(R.id.sms_phone_layout)
    val phoneEditText: EditText by bindView(R.id.sms_phone_edittext)
    val codeLayout: TextInputLayout by bindView(R.id.sms_code_layout)
    val codeEditText: EditText by bindView(R.id.sms_code_edittext)
    val sendButton: Button by bindView(R.id.sms_send_button)
    val passwordLayout: TextInputLayout by bindView(R.id.sms_password_layout)
    val passwordEditText: EditText by bindView(R.id.sms_password_edittext)
    val passwordConfirmationLayout: TextInputLayout by bindView(R.id.sms_password_confirmation_layout)
    val passwordConfirmationEditText: EditText by bindView(R.id.sms_password_confirmation_edittext)
    val submitButton: Button by bindView(R.id.sms_submit_button)

    /**
     * The kind of code the server is asked to send.
     */
    abstract val smsType: String

    /**
     * Whether the code is asked with the signed-in user's token.
     */
    open val signedIn: Boolean = false

    /**
     * Sets the title and shows the fields the screen uses.
     */
    abstract fun setupForm()

    /**
     * Called with the filled form, after the required fields were checked.
     */
    abstract fun submit()

    override fun loadData(savedInstanceState: Bundle?) {
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        val sender = SmsCodeSender(this, sendButton, smsType, signedIn)
        sendButton.setOnClickListener { sender.send(phone()) }
        submitButton.setOnClickListener {
            hideKeyboard()
            if (checkFields()) {
                submit()
            }
        }
        setupForm()
    }

    open fun phone(): String = phoneEditText.text.toString().trim()

    fun code(): String = codeEditText.text.toString().trim()

    fun password(): String = passwordEditText.text.toString()

    fun passwordConfirmation(): String = passwordConfirmationEditText.text.toString()

    fun showPasswordFields() {
        passwordLayout.visibility = View.VISIBLE
        passwordConfirmationLayout.visibility = View.VISIBLE
    }

    /**
     * Every shown field must be filled; each empty one gets its own message.
     */
    private fun checkFields(): Boolean {
        val fields = listOf(
            Triple(phoneLayout, phone(), "请输入手机号"),
            Triple(codeLayout, code(), "请输入验证码"),
            Triple(passwordLayout, password(), "请输入新密码"),
            Triple(passwordConfirmationLayout, passwordConfirmation(), "请再次输入新密码")
        )
        var filled = true
        for ((layout, value, message) in fields) {
            layout.error = null
            if (layout.visibility == View.VISIBLE && value.isEmpty()) {
                layout.error = message
                filled = false
            }
        }
        return filled
    }

    /**
     * Keeps the token [request] answers with and hands on the account fetched with it.
     */
    fun signIn(request: JsonRequest<AuthSession>, then: (Account) -> Unit) {
        disposables.add(executeRequest(request)
            .flatMap { authSession ->
                client.setToken(authSession)
                executeRequest(AccountRequest().also { it.prepare() })
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ account ->
                dismissCurrentDialog()
                then(account)
            }, { error ->
                showError(error)
            }))
    }

    fun showError(error: Throwable) {
        dismissCurrentDialog()
        if (error is ClientRequestInvalidException) {
            val fields = mapOf(
                "phone" to phoneLayout,
                "unconfirmed_phone" to phoneLayout,
                "sms_confirmation_answer" to codeLayout,
                "password" to passwordLayout,
                "password_confirmation" to passwordConfirmationLayout
            )
            var shown = false
            for ((field, messages) in error.errors.errors) {
                val layout = fields[field] ?: continue
                if (layout.visibility == View.VISIBLE) {
                    layout.error = messages.firstOrNull()
                    shown = true
                }
            }
            if (shown) {
                return
            }
        }
        alertError(error)
    }
}
