/*
 * Fetches the draft answer sheet of a student homework by GET. setHomework fills the {homework}
 * path placeholder. parseResponse turns the reply into an AnswerSheetResponse that keeps the
 * response headers.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheetResponse
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response
import java.io.IOException
import java.text.ParseException

class AnswerSheetDraftRequest: JsonRequest<AnswerSheetResponse>(), ApiRequest {

    fun setHomework(v: Long) {
        interpolations["homework"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/draft"
        method = "GET"
    }

    @Throws(ClientRequestException::class, IOException::class, ParseException::class)
    override fun parseResponse(response: Response): AnswerSheetResponse {
        when (response.code) {
            // A 404 is not treated as an error here. It yields an AnswerSheetResponse with a null
            // sheet, so a missing draft is told apart from a failure.
            404 -> return AnswerSheetResponse(null, response.headers)
            in 200..299 -> {
                val answerSheet = JsonCodec.fromJson(this.readBody(response), StudentHomework::class.java)
                return AnswerSheetResponse(answerSheet, response.headers)
            }
            else ->
            {
                // Any other status, such as 500, goes to the base class handling.
                return super.parseResponse(response)
            }
        }
    }
}
