package com.ll100.leaf.client

import com.ll100.leaf.model.RepeatText

/**
 * Fetches one RepeatText by the token in the path.
 */
class StudentRepeatTextRequest : JsonRequest<RepeatText>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/students/repeat_texts/{token}"
        method = "GET"
    }
}
