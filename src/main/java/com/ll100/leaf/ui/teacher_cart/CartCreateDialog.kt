package com.ll100.leaf.ui.teacher_cart

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.TestPaperCreate
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus

/**
 * Makes a test paper of the cart's questions ("questionBoxes", in the cart's order) for the
 * schoolbook and school, named by the teacher and shared with the school when ticked. An empty
 * name is refused. Once made, the subject's cart is emptied, the cart tabs reload and the cart
 * list learns it through CartQuestionListActivity.finishCode.
 */
@ActivityLayout(R.layout.activity_cart_create)
class CartCreateDialog : BaseActivity3() {
  val summaryTextView: TextView by bindView(R.id.cart_create_summary_text)
  val titleEditText: TextInputEditText by bindView(R.id.cart_create_title_edit)
  val sharedCheckBox: CheckBox by bindView(R.id.cart_create_shared_check)
  val cancelButton: Button by bindView(R.id.cart_create_cancel_button)
  val confirmButton: Button by bindView(R.id.cart_create_confirm_button)

  var school: PrimarySchool? = null
  lateinit var schoolbook: Schoolbook
  var questionBoxes: List<QuestionDetail> = listOf()

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    school = intent.getSerializableExtra("school") as? PrimarySchool
    schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
    @Suppress("UNCHECKED_CAST")
    questionBoxes = intent.getSerializableExtra("questionBoxes") as List<QuestionDetail>

    summaryTextView.text = "${schoolbook.fullname} · 共${questionBoxes.size}题"
    cancelButton.setOnClickListener { finish() }
    confirmButton.setOnClickListener { create() }
  }

  private fun create() {
    val title = titleEditText.text.toString().trim()
    if (title.isEmpty()) {
      showMessage("请输入组题名称")
      return
    }
    hideKeyboard()
    showProgress("正在生成组题")
    val request = TestPaperCreate()
    request.submit()
    request.setTitle(title)
    request.setQuestionIds(questionBoxes.map { it.question.id })
    request.setSchoolId(school?.id)
    request.setSchoolbookId(schoolbook.id)
    request.setShared(sharedCheckBox.isChecked)
    executeRequest(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { dismissCurrentDialog() }
      .subscribe({
        clearCart()
        EventBus.getDefault().post(QuestionRemovedEvent())
        EventBus.getDefault().post(CartRefreshEvent())
        setResult(CartQuestionListActivity.finishCode)
        finish()
      }, {
        alertError(it)
      })
  }

  /**
   * Only this subject's ids are dropped; the other subjects' carts stay.
   */
  private fun clearCart() {
    val cart = session.cartQuestionIds.get() ?: return
    cart.remove(schoolbook.subjectId)
    session.cartQuestionIds.set(cart)
  }
}
