package com.ll100.leaf.client

import com.ll100.leaf.model.SpeechText

/**
 * Fetches one SpeechText by the token in the path.
 */
class StudentSpeechTextRequest : JsonRequest<SpeechText>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/students/speech_texts/{token}"
        method = "GET"
    }
}
