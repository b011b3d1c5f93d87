/*
 * Base for requests whose successful reply is JSON decoded into the subclass's type argument.
 * parseResponse sends a 2xx response to parseBody, which reads the body text and decodes it with
 * responseType. Any other response goes to handleFailure, which maps status codes to exceptions
 * carrying user-facing messages. Subclasses override parseBody or parseResponse to change
 * decoding, as ResetPasswordRequest does for plain text and SpeakableRecordsRequest does to treat
 * a 404 as empty.
 */
package com.ll100.leaf.client

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.FormFieldHelper
import com.ll100.leaf.model.ServiceErrorBody
import com.ll100.leaf.utils.GenericTypeResolver
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type
import java.text.ParseException

abstract class JsonRequest<T> : BaseRequest() {

  var responseType: Type

  init {

    // Asks GenericTypeResolver for type argument 0 of this object, and that type becomes the
    // decoding target; a null result makes construction throw NullPointerException.
    responseType = GenericTypeResolver.getTypeArgumentOf<Any>(this, 0) ?: throw NullPointerException()
  }

  /**
   * Returns the whole body text, or an empty string when there is no body, and closes the body
   * even if reading throws, because an OkHttp body can be consumed only once.
   */
  @Throws(IOException::class)
  fun readBody(response: Response): String {
    try {
      return response.body?.string() ?: ""
    } finally {
      response.body?.close()
    }
  }

  /**
   * Never returns normally. The branches are checked in order and every path throws, so 503 is
   * matched before the general 500+ branch, and a 400 without a JSON content type falls through to
   * the generic message that includes the status code.
   */
  @Throws(IOException::class, ClientRequestException::class)
  protected open fun handleFailure(response: Response): T? {

    val headers = headersToMap(response.headers)

    if (response.code == 402) {
      throw ClientRequestException("无法使用该功能, 请去家长端开通", headers)
    }

    if (response.code == 412) {
      // The 412 body is decoded into the captcha response, which is attached to the exception.
      val captchaResponse = JsonCodec.fromJson2(response.body!!.string(), CaptchaResponse::class.java)
      throw ClientCaptchaRequiredException("验证码输入有误", headers, captchaResponse)
    }

    if (response.code == 403) {
      throw ClientRequestException("您当前没有权限进行此操作", headers)
    }

    // Validation failures decode the body into field errors, and the thrown exception takes the
    // first of them as its message.
    if (response.code == unprocessableCode) {
      val formFeedback = JsonCodec.fromJson2(response.body!!.string(), FormFieldHelper::class.java)
      val formHeaders = headersToMap(response.headers)
      throw ClientRequestInvalidException(formFeedback, formHeaders)
    }

    if (response.code == 503) {
      // A 503 body may carry a reason. If it decodes, a non-null reason becomes the message; if
      // the JSON is malformed or reason is null, the generic server message is used.
      try {
        val bodyText = response.body?.string() ?: ""

        val errorBody = JsonCodec.fromJson2(bodyText, ServiceErrorBody::class.java)

        throw ClientRequestException(errorBody.reason ?: "服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
      } catch (e: JsonParseException) {
        throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
      }

    }

    // Any other 5xx, e.g. 500 or 502, gets the generic server error.
    if (response.code >= 500) {
      throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
    }

    if (response.code == 410) {
      throw ClientRequestException("客户端版本过期, 请重新下载客户端.")
    }

    if (response.code == 409) {
      throw ClientRequestException("请不要重复提交数据, 请退出刷新.")
    }

    if (response.code == 401) {
      throw ClientUnauthorizedException("客户端认证失败, 请重新登录.")
    }

    // Keeps the body text already read for a 400 so the log below can reuse it, since the body
    // cannot be read a second time.
    var failureText: String? = null
    // Only a JSON 400 is inspected: an error field equal to invalid_grant is treated as a failed
    // login, and any other 400 continues to the generic error.
    if (response.code == 400) {
      val contentType = response.header("content-type")
      if (contentType != null && contentType.contains("json")) {
        try {
          failureText = readBody(response)
          val formFeedback = Gson().fromJson(failureText, JsonObject::class.java)
          val error = formFeedback?.get("error")?.asString
          if (error == "invalid_grant") {
            throw ClientUnauthorizedException("客户端认证失败, 请重新登录.")
          }
        } catch (e: JsonParseException) {
          throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
        }

      }
    }

    // Logs the status code and the body, either reused from failureText or read now, before the
    // generic failure is thrown.
    Log.i("Response Code: " + response.code, "Response Body: " + (failureText ?: if (response.body != null) response.body!!.string() else null))
    throw ClientRequestException("接收数据失败, 错误码: " + response.code + ", 请稍后重试. 如未解决请检查客户端版本.")
  }

  /**
   * If parseBody yields null, !! throws NullPointerException; on the failure branch handleFailure
   * throws before !! is reached, unless an override returns a value.
   */
  @Throws(IOException::class, ClientRequestException::class, ParseException::class)
  open fun parseResponse(response: Response): T {
    return if (response.isSuccessful) {
      parseBody(response)!!
    } else {
      handleFailure(response)!!
    }
  }

  /**
   * Reads the body text and decodes it into responseType; override this when the reply is not JSON
   * of T.
   */
  @Throws(IOException::class, ClientRequestException::class, ParseException::class)
  protected open fun parseBody(response: Response): T? {
    val responseText = readBody(response)
    return JsonCodec.fromJson2(responseText, responseType)
  }

}
