/*
 * Deletes errorbag records with a DELETE on the records path and returns the raw reply text.
 */
package com.ll100.leaf.client

import okhttp3.Response

class StudentErrorbagDeleteRequest : JsonRequest<String>(), ApiRequest {
    fun setQuestionIds(questionIds: List<Long>) {
        // The ids travel as one comma-joined value: [12, 40] gives question_ids=12,40, and an
        // empty list gives an empty string.
        val csv = questionIds.joinToString(separator = ",")
        putQueryString("question_ids", csv)
    }

    fun configureRequest() {
        endpoint = "/v3/students/errorbag/records"
        method = "DELETE"
    }

    override fun parseBody(response: Response): String {
        return readBody(response)
    }
}
