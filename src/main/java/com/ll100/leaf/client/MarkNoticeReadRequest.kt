/*
 * Marks one notice as read with a PATCH on the path named by the notice id.
 */
package com.ll100.leaf.client

import okhttp3.Response

class MarkNoticeReadRequest : JsonRequest<String>(), ApiRequest {
    fun setNotice(notice: Long) {
        interpolations["notice"] = notice
    }

    fun configureRequest() {
        endpoint = "/v3/account/notices/{notice}/mark_as_read"
        method = "PATCH"
    }

    /**
     * Returns the raw body text from readBody instead of decoding JSON, so the reply needs no JSON
     * shape.
     */
    override fun parseBody(response: Response): String {
        return readBody(response)
    }
}
