package com.ll100.leaf.client

import com.ll100.leaf.model.ContentMediaBlock

/**
 * Fetches one ContentMediaBlock by a string token in the path.
 */
class TeacherListenTextRequest : JsonRequest<ContentMediaBlock>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/listen_texts/{token}"
        method = "GET"
    }
}
