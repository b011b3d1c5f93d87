/*
 * Builds a GET of a repeat text looked up by the token placed in its path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.RepeatText

class RepeatTextRequest: JsonRequest<RepeatText>(), ApiRequest {
  fun setToken(token: String) {
    interpolations["token"] = token
  }
  fun initRequest() {
    endpoint = "/v3/teachers/repeat_texts/{token}"
    method = "GET"
  }
}
