/*
 * Sends a POST to the access-token endpoint with login, password and authcode as form fields, and
 * turns the server's credential errors into readable exceptions. The setters only add body fields,
 * so call them before the request is built. Failure handling checks a 401 first, then JSON 400s,
 * and otherwise uses the parent's mapping.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.AuthSession
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection

class AccessTokenRequest : JsonRequest<AuthSession>(), CaptchaApiRequest {

  init {
    endpoint = "/v3/access_token"
    method = "POST"
  }

  fun setLogin(login: String) {
    body.putString("login", login)
  }

  fun setPassword(password: String) {
    body.putString("password", password)
  }

  fun setAuthcode(authcode: String) {
    body.putString("authcode", authcode)
  }

  @Throws(IOException::class, ClientRequestException::class)
  override fun handleFailure(response: Response): AuthSession? {
    // A 401 is reported as invalid credentials before the generic failure mapping.
    if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
      throw ClientRequestException("用户名或密码无效.")
    }

    // A 400 with a JSON body counts as bad credentials only when error is "invalid_grant". Other
    // 400s fall through to super.handleFailure.
    if (response.code == HttpURLConnection.HTTP_BAD_REQUEST) {
      val contentType = response.header("content-type")
      if (contentType != null && contentType.contains("json")) {
        try {
          // peekBody reads a copy of the body, so the response can still be read by
          // super.handleFailure when the error is not invalid_grant.
          val jsonObject = Gson().fromJson(response.peekBody(Long.MAX_VALUE).string(), JsonObject::class.java)
          // Gson parses an empty body to null, so the safe calls leave error null and the 400
          // falls through.
          val error = jsonObject?.get("error")?.asString
          if (error == "invalid_grant") {
            throw ClientRequestException("用户名或密码无效.")
          }
        } catch (ex: JsonParseException) {
          throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
        }
      }
    }

    return super.handleFailure(response)
  }
}
