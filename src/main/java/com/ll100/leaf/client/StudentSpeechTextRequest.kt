package com.ll100.leaf.client

import com.ll100.leaf.model.AudioMediaResult

/**
 * Fetches one AudioMediaResult by the token in the path.
 */
class StudentSpeechTextRequest : JsonRequest<AudioMediaResult>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/students/speech_texts/{token}"
        method = "GET"
    }
}
