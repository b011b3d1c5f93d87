/*
 * Edits a student's number in a class enrollment, following the same flow as the name editor: a
 * local blank check, then a StudentshipUpdate request set up by configurePatch. Unlike the name
 * editor, a server validation failure comes back into the same FormFieldHelper and is shown on the
 * form, while other failures raise an alert. On success the updated enrollment is returned to the
 * caller and the activity finishes.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.StudentshipUpdate
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.FormFieldHelper
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers

@com.ll100.common.layout.ActivityLayout(R.layout.activity_user_number)
class UpdateStudentNumberActivity : BaseActivity3() {

	lateinit var studentship: ClassEnrollment
	lateinit var clazz: Clazz
	/**
	 * A server validation failure swaps in a new object here. The next validateNumber clears
	 * whatever object is current, so each submit starts empty.
	 */
	var errors = FormFieldHelper()

	val submitButton by lazy { findViewById<MaterialButton>(R.id.submit_button) }
	val numberEditText by lazy { findViewById<TextInputEditText>(R.id.user_change_name_et) }
	val inputLayout by lazy { findViewById<TextInputLayout>(R.id.text_input_layout) }
	val errorMessageView by lazy { findViewById<ErrorMessageView>(R.id.error_message_view) }

	override fun loadData(savedInstanceState: Bundle?) {
		// The input key is spelled "studentShip" but the result goes back as "studentship", so
		// callers must use each spelling exactly as written here.
		studentship = intent.getSerializableExtra("studentShip") as ClassEnrollment
		clazz = intent.getSerializableExtra("clazz" ) as Clazz

		setToolbarTitle("修改学号")
		setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

		submitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)

		// Pre-filled with the current number, so submitting unchanged resends the same value.
		numberEditText.setText(studentship.number)
		submitButton.setOnClickListener {
			submitNumber()
		}

		numberEditText.setOnFocusChangeListener { view, hasFocus ->
			if (!hasFocus) {
				this.hideKeyboard()
			} else {
				ViewUtils.scrollToSelf(view as TextInputEditText)
			}
		}
	}

	private fun submitNumber() {
		errorMessageView.visibility = View.GONE

		if (validateNumber()) {
			showProgress("正在修改")
			var request = StudentshipUpdate().apply {
				configurePatch()
				setIds(studentship.id, clazz.id)
				// Sends the field's raw text, untrimmed, together with the enrollment id and the
				// class id.
				setStudentNumber(numberEditText.text.toString())
			}
			executeRequest(request)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					dismissCurrentDialog()
					val intent = Intent()
					intent.putExtra("studentship", it)
					setResult(StudentListActivity.updateStudentshipRequest, intent)
					finish()
				}, {
					// The progress dialog is dismissed before either error path so the form can be
					// used again.
					dismissCurrentDialog()
					// Only validation failures are shown in the form; the server's errors replace
					// the local ones and are shown under "number". Other failures are shown in an
					// error alert.
					if (it is ClientRequestInvalidException) {
						errors = it.errors
						showErrors()
					} else {
						alertError(it)
					}
				})
		} else {
			showErrors()
		}
	}

	private fun showErrors() {
		errorMessageView.visibility = View.VISIBLE
		errorMessageView.showMessages(errors.fullMessage(listOf("number")))
		if (errors.hasError("number")) {
			// Requesting and then clearing focus scrolls the field into view through the focus
			// listener and then hides the keyboard.
			numberEditText.requestFocus()
			inputLayout.error = errors.errors["number"]?.first().toString()
			inputLayout.editText!!.clearFocus()
			inputLayout.clearFocus()
		}
	}

	private fun validateNumber(): Boolean {
		errors.clear()
		// Whitespace-only input counts as blank and fails with the empty-number message.
		if (numberEditText.text.isNullOrBlank()) {
			errors.add("number", "不能为空", "学号不能为空")
		}
		val isErrorExist = errors.isNotEmpty()
		return !isErrorExist
	}
}
