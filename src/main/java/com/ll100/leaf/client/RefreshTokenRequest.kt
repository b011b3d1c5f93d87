/*
 * Builds the OAuth refresh_token grant POST; setToken copies both the access token and the refresh
 * token from a session into the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession

class RefreshTokenRequest : JsonRequest<AuthSession>(), CaptchaApiRequest {
  fun setToken(token: AuthSession) {
    putBodyString("grant_type", "refresh_token")
    putBodyString("token", token.accessToken)
    putBodyString("refresh_token", token.refreshToken)
  }

  fun refresh() {
    endpoint = "/oauth/token"
    method = "POST"
  }
}
