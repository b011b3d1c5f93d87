/*
 * Builds a POST that submits a student's homework answer sheet: user inputs, time spent and token
 * go in the body, while the homework and answer sheet ids go in the path. A 409 response raises
 * AnswerSheetTokenInvalidException, and other failures go to the base handler.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.UserInput
import okhttp3.Response

class SubmitHomeworkAnswerSheetRequest: JsonRequest<StudentHomework>(), ApiRequest {
  fun setUserInputs(userInputs: List<UserInput>) {
    ListParamHelper.fillUserInputs(body, userInputs, "i_%d")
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
  fun setHomeworkId(homeworkId: Long) {
    interpolations["homework"] = homeworkId
  }
  fun initRequest() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/submit"
    method = "POST"
  }
  override fun handleFailure(response: Response): StudentHomework {
    // 409 signals that the submitted answer sheet token is no longer valid
    if (409 == response.code) {
      throw AnswerSheetTokenInvalidException()
    }
    // The base handler's result is asserted non-null before it is returned.
    return super.handleFailure(response)!!
  }
}
