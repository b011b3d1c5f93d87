package com.ll100.leaf.client

import com.ll100.leaf.model.ListenText

/**
 * Fetches one ListenText by a string token in the path.
 */
class TeacherListenTextRequest : JsonRequest<ListenText>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/listen_texts/{token}"
        method = "GET"
    }
}
