/*
 * Edits a student's name within a class. The student and class arrive as serialized extras.
 * Submitting checks the field locally, sends a ClazzStudentUpdate request, then returns the
 * updated student to the caller and finishes. Validation errors are kept in a FormFieldHelper that
 * feeds both the summary view and the field's inline error.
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
import com.ll100.leaf.client.ClazzStudentUpdate
import com.ll100.leaf.model.FormFieldHelper
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers

@com.ll100.common.layout.ActivityLayout(R.layout.activity_user_name)
class UpdateStudentNameActivity : BaseActivity3() {

	lateinit var student: Student
	lateinit var clazz: Clazz
	/**
	 * validateName empties this before checking, so errors from an earlier submit never linger.
	 */
	private var errors = FormFieldHelper()

	val submitButton by lazy { findViewById<MaterialButton>(R.id.submit_button) }
	val changeNameEditText by lazy { findViewById<TextInputEditText>(R.id.user_change_name_et) }
	val inputLayout by lazy { findViewById<TextInputLayout>(R.id.text_input_layout) }
	val errorMessageView by lazy { findViewById<ErrorMessageView>(R.id.error_message_view) }

	override fun loadData(savedInstanceState: Bundle?) {
		// The casts throw if the caller did not pass these extras, so both are required.
		student = intent.getSerializableExtra("student") as Student
		clazz = intent.getSerializableExtra("clazz" ) as Clazz

		setToolbarTitle("修改姓名")
		setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

		submitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)

		changeNameEditText.setText(student.name)
		submitButton.setOnClickListener {
			submitName()
		}

		// Gaining focus scrolls the field into view and losing focus hides the keyboard;
		// showErrors relies on both.
		changeNameEditText.setOnFocusChangeListener { view, hasFocus ->
			if (!hasFocus) {
				this.hideKeyboard()
			} else {
				ViewUtils.scrollToSelf(view as TextInputEditText)
			}
		}
	}

	private fun submitName() {
		// Hides the previous summary before each attempt, so a submit that passes shows no stale
		// errors.
		errorMessageView.visibility = View.GONE
		if (validateName()) {
			showProgress("正在修改")
			val request = ClazzStudentUpdate().apply {
				submit()
				setStudentAndClazz(student.id, clazz.id)
				setName(changeNameEditText.text.toString())
			}
			// Results are observed on the main thread because both callbacks touch views and the
			// success path finishes the activity.
			executeRequest(request)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					dismissCurrentDialog()
					val intent = Intent()
					// The updated student goes back under the same "student" key used for input,
					// with StudentListActivity.editStudentRequest as the result code.
					intent.putExtra("student", it)
					setResult(StudentListActivity.editStudentRequest, intent)
					finish()
				}, {
					alertError(it)
				})
		} else {
			showErrors()
		}
	}

	private fun showErrors() {
		errorMessageView.visibility = View.VISIBLE
		errorMessageView.showMessages(errors.fullMessage(listOf("names")))
		if (errors.hasError("names")) {
			// Requesting focus triggers the listener's scroll to the field, and clearing focus
			// right after hides the keyboard, so the inline error is brought into view without
			// leaving the field active.
			changeNameEditText.requestFocus()
			inputLayout.error = errors.errors["names"]?.first().toString()
			inputLayout.editText!!.clearFocus()
			inputLayout.clearFocus()
		}
	}

	private fun validateName(): Boolean {
		errors.clear()

		// Blank includes whitespace only, so "   " fails. Any text with a non-space character
		// passes and is sent as typed, untrimmed.
		if (changeNameEditText.text.isNullOrBlank()) {
			errors.add("names", "不能为空", "姓名不能为空")
		}

		val isErrorExist = errors.isNotEmpty()
		return !isErrorExist
	}

}
