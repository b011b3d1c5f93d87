package com.ll100.leaf.client

import com.ll100.leaf.model.ContentMediaItem

/**
 * Fetches one ContentMediaItem by the token in the path.
 */
class StudentRepeatTextRequest : JsonRequest<ContentMediaItem>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/students/repeat_texts/{token}"
        method = "GET"
    }
}
