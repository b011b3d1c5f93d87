/*
 * Fetches a student's homework paper and wraps it in a HomeworkPaperHolder. A missing paper then
 * becomes a holder with null instead of a failure.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkPaperHolder
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response

class HomeworkPaperFetch : JsonRequest<HomeworkPaperHolder>(), ApiRequest {

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun fetch() {
        endpoint = "/v3/students/homeworks/{homework}/homework_paper"
        method = "GET"
    }

    /**
     * The 404 check runs before the success check, so a 404 gives HomeworkPaperHolder(null). A 2xx
     * body is decoded as HomeworkPaper and wrapped, and other codes fall back to the base parsing.
     */
    override fun parseResponse(response: Response): HomeworkPaperHolder {
        if (response.code == 404) return HomeworkPaperHolder(null)

        return when (response.isSuccessful) {
            true -> {
                val payload = JsonCodec.fromJson<HomeworkPaper>(readBody(response), HomeworkPaper::class.java)
                HomeworkPaperHolder(payload)
            }
            false -> return super.parseResponse(response)
        }
    }
}
