/*
 * Adds HTTP Basic credentials, built from the config's CLIENT_ID and CLIENT_SECRET, to captcha API
 * requests only; every request, changed or not, then continues down the chain.
 */
package com.ll100.leaf.client

import okhttp3.Credentials
import okhttp3.Response
import java.util.Properties

class BasicAuthInterceptor(private val config: Properties) : Interceptor {
  override fun intercept(request: BaseRequest, chain: (BaseRequest) -> io.reactivex.Observable<Response>): io.reactivex.Observable<Response> {
    if (request is CaptchaApiRequest) {
      val clientId = config.getProperty("CLIENT_ID")
      val clientSecret = config.getProperty("CLIENT_SECRET")
      request.setHeader("Authorization", Credentials.basic(clientId, clientSecret))
    }
    return chain(request)
  }
}
