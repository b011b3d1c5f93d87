package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent

/**
 * Fetches one MediaContent by the token in the path.
 */
class StudentReferenceRequest : JsonRequest<MediaContent>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/students/references/{token}"
        method = "GET"
    }
}
