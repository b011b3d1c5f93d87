package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent

class ReferenceByTokenRequest: JsonRequest<MediaContent>(), ApiRequest {
  fun setToken(token: String) {
    // The token goes into the path, not the query.
    interpolations["token"] = token
  }
  fun initRequest() {
    endpoint = "/v3/teachers/references/{token}"
    method = "GET"
  }
}
