/*
 * Builds a PATCH to one answer sheet's tape endpoint that carries a token and user inputs and
 * expects a StudentHomework in reply. Callers use the setters and then call submitTape; the
 * homework and answer_sheet keys match the endpoint's placeholders. A 409 reply throws
 * AnswerSheetTokenInvalidException, and any other failure goes to the inherited handling.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.UserInput
import java.net.HttpURLConnection
import okhttp3.Response

class AnswerSheetTapeRequest : JsonRequest<StudentHomework>(), ApiRequest {
  override fun handleFailure(response: Response): StudentHomework? {
    return checkConflict(response)
  }

  fun setToken(token: String) {
    putBodyString("token", token)
  }

  fun setUserInputs(userInputs: List<UserInput>) {
    ListParamHelper.fillUserInputs(body, userInputs, "i_%d")
  }

  fun setAnswerSheet(answerSheet: Long) {
    interpolations["answer_sheet"] = answerSheet
  }

  fun setHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun submitTape() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/tape"
    method = "PATCH"
  }

  protected fun checkConflict(response: Response): StudentHomework? {
    if (HttpURLConnection.HTTP_CONFLICT == response.code) {
      throw AnswerSheetTokenInvalidException()
    } else {
      return super.handleFailure(response)
    }
  }
}
