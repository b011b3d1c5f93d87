/*
 * Builds a POST that submits a student's answers for a test paper's answer sheet, along with the
 * time spent, a token and an optional schoolbook. handleFailure turns a 409 into
 * AnswerSheetTokenInvalidException and passes any other failure to the base class.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.UserInput
import okhttp3.Response

class SubmitAnswerSheetRequest: JsonRequest<StudentHomework>(), ApiRequest {
  fun setUserInputs(userInputs: List<UserInput>) {
    ListParamHelper.fillUserInputs(body, userInputs, "i_%d")
  }
  fun setSchoolbook(schoolbook: Schoolbook?) {
    // A null schoolbook leaves schoolbook_id out of the body.
    schoolbook?.let {
      putBodyLong("schoolbook_id", it.id)
    }
  }
  fun setSpentTime(spentTime: Long) {
    putBodyLong("spent_time", spentTime)
  }
  fun setToken(token: String) {
    putBodyString("token", token)
  }
  fun setAnswerSheetId(answerSheetId: Long) {
    interpolations["answer_sheet"] = answerSheetId
  }
  fun setTestPaperId(testPaperId: Long) {
    interpolations["test_paper"] = testPaperId
  }
  fun initRequest() {
    endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit"
    method = "POST"
  }
  override fun handleFailure(response: Response): StudentHomework {
    // 409 signals that the submitted answer sheet token is no longer valid
    if (409 == response.code) {
      throw AnswerSheetTokenInvalidException()
    }
    // The base result is asserted non-null, so a null from it throws here.
    return super.handleFailure(response)!!
  }
}
