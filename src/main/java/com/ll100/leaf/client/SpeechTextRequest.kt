/*
 * Fetches a speech text by its string token, which fills the {token} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeechText

class SpeechTextRequest : JsonRequest<SpeechText>(), ApiRequest {
  fun setToken(token: String) {
    this.interpolations.put("token",  token)
  }

  fun prepare() {

    endpoint = "/v3/teachers/speech_texts/{token}"
    method = "GET"
  }

}
