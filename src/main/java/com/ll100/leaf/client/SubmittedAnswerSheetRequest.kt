/*
 * Builds a GET for a test paper's already submitted answer sheet. parseResponse maps a 404 to an
 * empty result, decodes successful bodies, and hands any other response to the base parser.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheetResponse
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response

class SubmittedAnswerSheetRequest: JsonRequest<AnswerSheetResponse>(), ApiRequest {
  fun setTestPaperId(testPaperId: Long) {
    interpolations["test_paper"] = testPaperId
  }
  fun initRequest() {
    endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/submitted"
    method = "GET"
  }
  override fun parseResponse(response: Response): AnswerSheetResponse {
    // 404 means nothing has been submitted yet
    if (response.code == 404) {
      // This check runs first because a 404 is not successful and would otherwise fall through to
      // the base parser; here it yields AnswerSheetResponse(null, headers).
      return AnswerSheetResponse(null, response.headers)
    }
    if (response.isSuccessful) {
      val body = readBody(response)
      val studentHomework: StudentHomework? = JsonCodec.fromJson2(body, StudentHomework::class.java)
      return AnswerSheetResponse(studentHomework, response.headers)
    }
    return super.parseResponse(response)
  }
}
