/*
 * loadData sets up the date picker and the submit button. submit trims and checks the fields, then
 * sends through sendNotice and hands the created notice to finishWith. Both steps are open, so a
 * subclass can change how the notice is sent or returned while keeping the checks, the progress
 * dialog and the error alert.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.TeacherClazzNoticeCreateRequest
import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.ui.common.school.ClazzActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.joda.time.DateTime

/**
 * A teacher writes a notice to a class ("clazz" extra): title, content and the last day it shows
 * (a week from today unless picked). An empty title or content is refused before sending. The
 * created notice goes back under ClazzActivity.refreshCode, which reloads the class screen.
 */
@ActivityLayout(R.layout.activity_notice_form)
open class CreateNoticeActivity : BaseActivity3() {
  lateinit var clazz: Clazz
  /**
   * Example: opened on the 3rd, the default is the 10th at 23:59:59.000.
   */
  var expiredAt: DateTime = DateTime.now().plusDays(7).withTime(23, 59, 59, 0)

  val titleEditText: TextInputEditText by bindView(R.id.notice_title_edit)
  val contentEditText: TextInputEditText by bindView(R.id.notice_content_edit)
  val expiredAtTextView: TextView by bindView(R.id.notice_expired_at_text)
  val submitButton: MaterialButton by bindView(R.id.notice_submit_button)

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    clazz = intent.getSerializableExtra("clazz") as Clazz
    setToolbarTitle("发布通知")
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

    // DatePickerDialog counts months from 0 and DateTime from 1, so the month is shifted both
    // ways: picking March gives month 2, stored as 3.
    expiredAtTextView.setOnClickListener {
      // The notice shows until the end of the picked day.
      DatePickerDialog(this, { _, year, month, day ->
        expiredAt = DateTime(year, month + 1, day, 23, 59, 59)
        showExpiredAt()
      }, expiredAt.year, expiredAt.monthOfYear - 1, expiredAt.dayOfMonth).show()
    }
    submitButton.setOnClickListener { submit() }
    showExpiredAt()
  }

  /**
   * Only the date is shown; the time part is always the end of that day.
   */
  protected fun showExpiredAt() {
    expiredAtTextView.text = "有效期至: " + expiredAt.toString("yyyy-MM-dd")
  }

  /**
   * Sends the title, the content and the current expiredAt to the clazz, and emits the created
   * notice.
   */
  protected open fun sendNotice(title: String, content: String): Observable<ExpirableNotice> {
    val request = TeacherClazzNoticeCreateRequest()
    request.configureRequest()
    request.setClazz(clazz)
    request.setTitle(title)
    request.setContent(content)
    request.setExpiredAt(expiredAt)
    return executeRequest(request)
  }

  protected open fun finishWith(notice: ExpirableNotice) {
    val intent = Intent()
    intent.putExtra("notice", notice)
    setResult(ClazzActivity.refreshCode, intent)
    finish()
  }

  private fun submit() {
    // The keyboard is hidden before the checks, so it is out of the way of a refusal message too.
    hideKeyboard()
    val title = titleEditText.text.toString().trim()
    val content = contentEditText.text.toString().trim()
    // The title is checked first, so with both fields empty only the title message shows.
    if (title.isEmpty()) {
      showMessage("标题不能为空")
      return
    }
    if (content.isEmpty()) {
      showMessage("内容不能为空")
      return
    }

    showProgress("正在提交")
    // doFinally closes the progress dialog whether the send succeeds or fails. finishWith runs
    // only on success, so on error the form keeps its text for a retry.
    sendNotice(title, content)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { dismissCurrentDialog() }
      .subscribe({ finishWith(it) }, { alertError(it) })
  }
}
