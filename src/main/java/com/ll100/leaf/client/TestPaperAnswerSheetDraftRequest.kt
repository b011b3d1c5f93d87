/*
 * Fetches the draft answer sheet of a test paper by GET and wraps it, with the response headers,
 * in an AnswerSheetResponse.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheetResponse
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response
import java.io.IOException
import java.text.ParseException

class TestPaperAnswerSheetDraftRequest: JsonRequest<AnswerSheetResponse>(), ApiRequest {

    fun setTestPaper(v: Long) {
        interpolations["test_paper"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/draft"
        method = "GET"
    }

    @Throws(ClientRequestException::class, IOException::class, ParseException::class)
    override fun parseResponse(response: Response): AnswerSheetResponse {
        when (response.code) {
            // A 404 gives a null sheet instead of an error, so an absent draft does not fail the
            // request.
            404 -> return AnswerSheetResponse(null, response.headers)
            in 200..299 -> {
                val answerSheet = JsonCodec.fromJson(this.readBody(response), StudentHomework::class.java)
                return AnswerSheetResponse(answerSheet, response.headers)
            }
            else ->
            {
                // Codes that are neither 2xx nor 404, for example 500, fall to the base class
                // parsing.
                return super.parseResponse(response)
            }
        }
    }
}
