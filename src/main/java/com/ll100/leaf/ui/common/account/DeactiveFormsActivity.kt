/*
 * Takes a password and a typed confirmation phrase, checks both locally, then shows a confirmation
 * dialog before sending a deactivation request for the current account. validate fills the shared
 * errors helper, and showErrors maps its entries onto the two input layouts and the error banner.
 * When the server rejects the request with ClientRequestInvalidException, its errors replace that
 * helper and go through the same display path. On success, a result dialog is shown and logout
 * runs when that dialog's observable emits.
 */
package com.ll100.leaf.ui.common.account

import com.ll100.common.layout.ActivityLayout
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.StudentDeactivateFormRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.FormFieldHelper
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.ViewUtils
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date

@ActivityLayout(R.layout.activity_deactive_forms)
class DeactiveFormsActivity : BaseActivity3(), View.OnFocusChangeListener {
	/**
	 * Set in loadData; the success message reads it, so loadData must run before a request can
	 * succeed.
	 */
	lateinit var account: Account

	val accountIdTextView: TextView by bindView(R.id.user_change_phone_current_textview)
	val passwordLayout: TextInputLayout by bindView(R.id.password_layout)
	val passwordEditText: EditText by bindView(R.id.password_edittext)
	val confirmLayout: TextInputLayout by bindView(R.id.confirm_layout)
	val confirmEditText: EditText by bindView(R.id.confirm_edittext)
	val submitButton: Button by bindView(R.id.user_submit_button)

	val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

	/**
	 * A var because a failed request swaps in the server's error set.
	 */
	var errors = FormFieldHelper()

	/**
	 * Clears every visible error first, so messages from an earlier attempt do not linger. Both
	 * checks always run, so both fields can be flagged at once, and it returns true only when
	 * neither added an error.
	 */
	private fun validate(): Boolean {
		errors.clear()

		confirmLayout.error = null
		passwordLayout.error = null
		errorMessageView.visibility = View.GONE

		// Exact string match with no trimming, so a trailing space fails the check.
		if (confirmEditText.text.toString() != "\u6211\u786e\u8ba4\u5220\u9664\u8d26\u53f7") {
			errors.add("confirm_text", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165")
		}

		// Blank counts as empty, so a whitespace-only password is rejected.
		if (passwordEditText.text.isNullOrBlank()) {
			errors.add("password", "\u4e0d\u80fd\u4e3a\u7a7a", "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a")
		}
		return errors.isNotEmpty() == false
	}


	fun showErrors() {
		errorMessageView.visibility = View.VISIBLE
		// Keys must match the field names used in errors.add and by the server, or a layout gets
		// no error.
		val passwordfields = hashMapOf<String, TextInputLayout>(
			"confirm_text" to confirmLayout,
			"password" to passwordLayout
		)

		errorMessageView.showMessages(errors.fullMessage(passwordfields.keys.toList()))

		for ((field_name, field) in passwordfields) {
			field.error = null
			if (errors.hasError(field_name)) {
				// A layout shows only the first message for its field, while the banner gets the
				// full messages for both fields.
				field.error = errors.errors.get(field_name)?.first().toString()
				field.clearFocus()
			}
		}
	}

	override fun loadData(savedInstanceState: Bundle?) {
		super.loadData(savedInstanceState)
		setActionBarTitle("\u5220\u9664\u8d26\u53f7")
		account = currentAccount()
		accountIdTextView.text = "\u7528\u6237 ID: ${account.usercode}"
		val passwordFields = listOf(passwordEditText, confirmEditText)
		for (field in passwordFields) {
			field.onFocusChangeListener = this
		}
		submitButton.setOnClickListener {
			submit()
		}
	}

	override fun onFocusChange(v: View, hasFocus: Boolean) {
		if (hasFocus == false) {
			hideKeyboard()
		} else {
			ViewUtils.scrollToSelf(v as TextInputEditText)
		}
	}

	fun submit() {
		if (validate() == false) {
			showErrors()
			return
		}

		val builder = AlertDialog.Builder(this)
		// The dialog cannot be cancelled, so the user must press one of its two buttons.
		builder.setCancelable(false)
		builder.setTitle("\u786e\u8ba4\u5220\u9664")
		builder.setMessage("\u60a8\u662f\u5426\u786e\u5b9a\u8981\u5220\u9664\u8d26\u53f7\uff0c\u4e00\u65e6\u6ce8\u9500\u5b8c\u6210\uff0c\u4e0d\u53ef\u6062\u590d\u3002")
		builder.setNegativeButton("\u53d6\u6d88") { dialog, which ->
			alertDialog("\u60a8\u8fd8\u53ef\u4ee5\u518d\u6b21\u7533\u8bf7\u5220\u9664\u8d26\u53f7", "\u53d6\u6d88\u5220\u9664")
		}
		builder.setPositiveButton("\u786e\u5b9a") { dialog, which ->

			showProgress("\u63d0\u4ea4\u7533\u8bf7\u4e2d.....")

			// The password is sent as the raw field text, with no trimming.
			executeRequest(StudentDeactivateFormRequest().apply {
				create()
				setPassword(passwordEditText.text.toString())
			})
				.observeOn(AndroidSchedulers.mainThread()).subscribe({
					dismissCurrentDialog()
					alertDialogWithCallback("\u8d26\u53f7\u5220\u9664\u5df2\u7533\u8bf7\u6210\u529f\uff0c\u8d26\u53f7\u5c06\u57285\u4e2a\u5de5\u4f5c\u65e5\u5185\u5220\u9664\u3002\n\u8d26\u6237\u5220\u9664\u7533\u8bf7\u65f6\u95f4\uff1a${DateFormats.formatDate(Date(), DateFormats.minutePattern)}\n\u8d26\u6237\u540d\uff1a${account.name}", "\u8d26\u53f7\u5904\u7406\u4e2d")
						.subscribe({ status ->
							//退出登录
							logout()
						})
				}, {
					// The progress dialog is dismissed on both success and failure before any
					// further UI is shown.
					dismissCurrentDialog()
					if (it is ClientRequestInvalidException) {
						errors = it.errors
						showErrors()
					} else {
						alertError(it)
					}
				})
		}
		showBuilderDialog(builder)
	}


}
