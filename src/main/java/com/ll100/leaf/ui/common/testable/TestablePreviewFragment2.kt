/*
 * Loads a test paper and its answer sheet from the host activity's intent, builds the paper's
 * pages and submits the recorded answers. Submission sends every recorded user input together with
 * the paper id, the sheet id, the token, the spent time and the schoolbook. The submit button
 * stays disabled until the request ends.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.client.SubmitAnswerSheetRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperInfo

@ActivityLayout(R.layout.fragment_testable_preview)
open class TestablePreviewFragment2() : TestPaperFragmentBase() {
  lateinit var answerSheet: StudentHomework
  lateinit var testPaper: TestPaper
  lateinit var testPaperInfo: TestPaperInfo

  override fun submitAnswers() {
    submitButton.isEnabled = false
    showLoading("正在提交答案")
    // The request is built only after uploadManager.completion() emits, so it holds the inputs
    // recorded by then.
    parentActivity.uploadManager.completion().flatMap {
      val userInputs = answerRecorder.userInputs.map { it.value }
      val request =  SubmitAnswerSheetRequest().also {
        it.initRequest()
        it.setTestPaperId(testPaper.id)
        it.setAnswerSheetId(answerSheet.id)
        it.setSpentTime(spentTime)
        it.setToken(answerSheet.token)
        it.setSchoolbook(schoolbook)
        it.setUserInputs(userInputs)
      }
      executeRequest(request)
    }.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
      submitButton.isEnabled = true
    }.subscribe({
      onAnswerSheetSaved(it, true)
    }, {
      // An invalid sheet token ends the activity after the alert, and any other error goes to
      // handleError.
      if (it is AnswerSheetTokenInvalidException) {
        parentActivity.alertErrorAndFinish(it)
      } else {
        handleError(it)
      }
    })
  }

  override fun onAnswerSheetSaved(answerSheet: StudentHomework, isHomework: Boolean) {
    hostActivity.mixpanel.trackEventWithProps("学生完成学习练习", schoolbook!!, testPaper, answerSheet)
    // The base call always receives true, whatever isHomework was passed in.
    super.onAnswerSheetSaved(answerSheet, true)
  }

  @Throws(AccountInvalidException::class)
  override fun loadTestPaperFromIntent() {
    super.loadTestPaperFromIntent()

    testPaperInfo = hostActivity.intent!!.getSerializableExtra("testPaperInfo") as TestPaperInfo
    testPaper = testPaperInfo.testPaper
    answerSheet = activity!!.intent!!.getSerializableExtra("answerSheet") as StudentHomework

    // Partitions are set before pages, and both come from the paper read just above.
    setPartitions(testPaper.partitions)

    val context = PaperContext.create(testPaperInfo, parentActivity)
    val paperLoader = QuizPageBuilder(context)
    paperLoader.load()
    setPages(paperLoader.pages)
  }
}
