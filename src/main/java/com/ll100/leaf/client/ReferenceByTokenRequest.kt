/*
 * Builds a GET that fetches a teacher reference addressed by a token placed in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Reference

class ReferenceByTokenRequest: JsonRequest<Reference>(), ApiRequest {
  fun setToken(token: String) {
    interpolations["token"] = token
  }
  fun initRequest() {
    endpoint = "/v3/teachers/references/{token}"
    method = "GET"
  }
}
