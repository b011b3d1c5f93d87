/*
 * Resumes an answer sheet of a homework by PATCH, with both the homework and answer sheet ids in
 * the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheetResponse
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response
import java.io.IOException
import java.text.ParseException

class ResumeHomeworkAnswerSheetRequest: JsonRequest<AnswerSheetResponse>(), ApiRequest {

    fun setAnswerSheet(v: Long) {
        interpolations["answer_sheet"] = v
    }

    fun setHomework(v: Long) {
        interpolations["homework"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/resume"
        method = "PATCH"
    }

    @Throws(IOException::class, ParseException::class)
    override fun parseBody(response: Response): AnswerSheetResponse? {
        // The body is parsed as a StudentHomework and wrapped with the response headers. Unlike
        // the draft requests, there is no 404 case here.
        val answerSheet = JsonCodec.fromJson(this.readBody(response), StudentHomework::class.java)
        return AnswerSheetResponse(answerSheet, response.headers)
    }
}
