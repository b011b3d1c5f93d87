/*
 * Revokes the stored access token and resets the TokenHolder whether the server succeeds or fails,
 * giving "OK" either way. Call withTokenHolder before putAccessToken or building, since it sets
 * the lateinit holder, the endpoint and the method.
 */
package com.ll100.leaf.client

import okhttp3.Response
import java.io.IOException

class RevokeTokenRequest : JsonRequest<String>(), ApiRequest {

  lateinit var tokenHolder: TokenHolder

  fun withTokenHolder(tokenHolder: TokenHolder): RevokeTokenRequest {
    this.endpoint = "/oauth/revoke"
    this.tokenHolder = tokenHolder
    this.method = "POST"
    return this
  }

  fun putAccessToken() {
    this.body.putString("token", tokenHolder.token.accessToken)
  }

  @Throws(IOException::class, ClientRequestException::class)
  override fun parseBody(response: Response): String {
    tokenHolder.onReset()
    return "OK"
  }

  @Throws(IOException::class)
  override fun handleFailure(response: Response): String {
    // The body is never read here, so closing it releases the connection.
    response.body?.close()
    tokenHolder.onReset()

    return "OK"
  }
}
