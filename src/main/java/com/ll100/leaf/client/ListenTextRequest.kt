/*
 * Sends a GET for a ListenText whose token fills the URL path; setToken must be called before the
 * request is built.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ListenText

class ListenTextRequest : JsonRequest<ListenText>(), ApiRequest {

  init {
    endpoint = "/v3/students/listen_texts/{token}"
    method = "GET"
  }

  fun setToken(token: String) {
    interpolations["token"] = token
  }
}
