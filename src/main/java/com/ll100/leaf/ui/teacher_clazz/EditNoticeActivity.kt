package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import com.ll100.leaf.client.TeacherClazzNoticeUpdateRequest
import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import io.reactivex.Observable
import org.joda.time.DateTime

/**
 * Edits a class notice ("notice" and "clazz" extras) in the notice form, filled with its title,
 * content and expiry. The saved notice goes back under NoticesDetailActivity.requestCode, which
 * the detail screen passes on.
 */
class EditNoticeActivity : CreateNoticeActivity() {
  lateinit var notice: Notice

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    notice = intent.getSerializableExtra("notice") as Notice
    setToolbarTitle("编辑通知")
    submitButton.text = "保存"
    titleEditText.setText(notice.title)
    (notice as? ExpirableNotice)?.let {
      contentEditText.setText(it.content)
      expiredAt = DateTime(it.expiredAt)
      showExpiredAt()
    }
  }

  override fun sendNotice(title: String, content: String): Observable<ExpirableNotice> {
    val request = TeacherClazzNoticeUpdateRequest()
    request.configureRequest()
    request.setClazz(clazz.id)
    request.setNotice(notice.id)
    request.setTitle(title)
    request.setContent(content)
    request.setExpiredAt(expiredAt)
    return executeRequest(request)
  }

  override fun finishWith(notice: ExpirableNotice) {
    val intent = Intent()
    intent.putExtra("notice", notice)
    setResult(NoticesDetailActivity.requestCode, intent)
    finish()
  }
}
