package com.ll100.leaf.client

import com.ll100.leaf.model.ContentMediaItem

class RepeatTextRequest: JsonRequest<ContentMediaItem>(), ApiRequest {
  fun setToken(token: String) {
    // The token becomes part of the path, not a query value.
    interpolations["token"] = token
  }
  fun initRequest() {
    endpoint = "/v3/teachers/repeat_texts/{token}"
    method = "GET"
  }
}
