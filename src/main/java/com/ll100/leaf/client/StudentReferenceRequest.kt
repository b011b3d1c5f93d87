package com.ll100.leaf.client

import com.ll100.leaf.model.Reference

/**
 * Fetches one Reference by the token in the path.
 */
class StudentReferenceRequest : JsonRequest<Reference>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/students/references/{token}"
        method = "GET"
    }
}
