/*
 * Submits a student's exam answers. initData reads the exam and subject code from the host intent
 * and builds the quiz pages. submitAnswers then sends all stored user inputs in an
 * AnswerSubmitRequest; on success it opens the result screen and closes the host.
 */
package com.ll100.leaf.ui.common.testable

import android.annotation.SuppressLint
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSubmitRequest
import com.ll100.leaf.model.Exam
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor

class ExamSubmitFragment : TestPaperFragmentBase() {
  lateinit var quizInfo: Exam
  lateinit var subjectCode: String

  @SuppressLint("CheckResult")
  override fun submitAnswers() {
    // The button stays disabled until the request ends in success or error (see doAfterTerminate),
    // so repeated taps cannot send duplicate submissions.
    submitButton().isEnabled = false
    showProgress("正在提交答案")
    val submitInputs = answerStore().userInputs()
    
    val submitRequest = AnswerSubmitRequest()
    submitRequest.prepare()
    submitRequest.setQuiz(quizInfo)
    submitRequest.setAnswerInputs(submitInputs.map { it.value })

    // Results are observed on the main thread because both callbacks touch views and start
    // activities.
    request(submitRequest).observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate { submitButton().isEnabled = true }
      .subscribe(Consumer {
        onSubmitSuccess(it)
      }, Consumer {
        handleError(it)
      })
  }

  fun onSubmitSuccess(quizInfo: Exam) {
    hostActivity().dismissCurrentDialog()
    hostActivity().mixpanel.track("学生完成错题练习", quizInfo)
    // The result screen gets the exam returned by the server, which is the parameter shadowing the
    // field loaded in initData.
    startActivity(parentActivity.intentFor<ExamResultActivity>("exam" to quizInfo, "time" to elapsedTime(), "subjectCode" to subjectCode))
    hostActivity().finish()
  }

  @Throws(AccountInvalidException::class)
  override fun initData() {
    super.initData()
    
    // Both extras are required: a missing exam makes the cast fail, and a missing subjectCode
    // throws on !!.
    this.quizInfo = activity!!.intent.getSerializableExtra("exam") as Exam
    this.subjectCode = activity!!.intent.getStringExtra("subjectCode")!!

    val context = PaperContext.forQuiz(this.quizInfo.quiz, this.parentActivity)
    val builder = QuizPageBuilder(context)
    builder.prepare()
    setupPages(builder.pages())
  }

  override fun onPageSelected(page: Int) {

  }
}
