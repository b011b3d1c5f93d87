/*
 * The name is checked locally, and a StudentshipCreate request is sent for the class. The progress
 * dialog closes whether the request succeeds or fails. Only on success does the activity finish,
 * with the created object as its result.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.StudentshipCreate
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * A teacher adds a student to a class ("clazz" extra) by name. The new studentship goes back
 * under addStudentshipRequest as "studentship", which the student list appends.
 */
@ActivityLayout(R.layout.activity_user_name)
class AddStudentActivity : BaseActivity3() {
  lateinit var clazz: Clazz

  val nameEditText: TextInputEditText by bindView(R.id.user_change_name_et)
  val submitButton: MaterialButton by bindView(R.id.submit_button)
  val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

  companion object {
    // Passed to setResult as the result code, not as a request code, so the caller matches this
    // value in onActivityResult.
    val addStudentshipRequest = 101
  }

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    clazz = intent.getSerializableExtra("clazz") as Clazz
    setToolbarTitle("添加学生")
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    submitButton.setOnClickListener { submit() }
  }

  private fun submit() {
    val name = nameEditText.text.toString().trim()
    // The name is trimmed first, so an input of only spaces is refused too. No request is sent in
    // that case.
    if (name.isEmpty()) {
      errorMessageView.visibility = View.VISIBLE
      errorMessageView.showMessages(listOf("姓名不能为空"))
      return
    }
    // Hides any message left by an earlier empty submit.
    errorMessageView.visibility = View.GONE
    showProgress("正在添加")
    val request = StudentshipCreate()
    request.submit()
    request.setClazz(clazz.id)
    request.setStudentName(name)
    executeRequest(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { dismissCurrentDialog() }
      .subscribe({
        val intent = Intent()
        intent.putExtra("studentship", it)
        // On error, alertError runs and no result is set, so the screen stays open for another
        // try.
        setResult(addStudentshipRequest, intent)
        finish()
      }, { alertError(it) })
  }
}
