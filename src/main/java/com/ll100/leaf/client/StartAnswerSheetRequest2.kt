/*
 * Builds a POST that starts an answer sheet for a homework and returns both the decoded homework
 * and the response headers.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheetResponse
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response

class StartAnswerSheetRequest2: JsonRequest<AnswerSheetResponse>(), ApiRequest {
  fun setHomeworkId(homeworkId: Long) {
    interpolations["homework"] = homeworkId
  }
  fun initRequest() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/start"
    method = "POST"
  }
  override fun parseBody(response: Response): AnswerSheetResponse {
    val body = readBody(response)
    // The homework is typed as nullable and passed on unchanged, together with every response
    // header.
    val studentHomework: StudentHomework? = JsonCodec.fromJson2(body, StudentHomework::class.java)
    return AnswerSheetResponse(studentHomework, response.headers)
  }
}
