/*
 * Holds the state every API request shares (endpoint template, method, headers, query and body
 * params) and turns it into an OkHttp Request asynchronously. buildRequest expands the endpoint
 * and appends the query pairs. It then adds the headers, and attaches a form body only for methods
 * that OkHttp says need one. Query and body both go through buildComponents, which first fetches a
 * Qiniu upload token when uploads are present, so building can make network calls. Subclasses set
 * endpoint and method in init, and these lateinit fields must be set before buildRequest runs.
 */
package com.ll100.leaf.client

import com.damnhandy.uri.template.UriTemplate
import com.ll100.leaf.model.QiniuTokenBox
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.http.HttpMethod
import io.reactivex.Observable
import java.util.LinkedList
import org.joda.time.DateTime

abstract class BaseRequest {
  lateinit var endpoint: String
  lateinit var method: String

  val interpolations: MutableMap<String, Any> = HashMap()
  val headers = LinkedList<Pair<String, String>>()
  val body = ParamsBuilder()
  val query = ParamsBuilder()
  val attributes: MutableMap<String, Any> = HashMap()

  init {
    // Added at construction, so every request starts with this header, and setHeader can replace
    // it by name.
    this.headers.add(Pair("Accept", "application/json"))
  }

  /**
   * Expands the template: "/v3/students/listen_texts/{token}" with token "abc" becomes
   * "/v3/students/listen_texts/abc". A result containing "://" is used as an absolute URL;
   * otherwise baseUrl is put in front.
   */
  private fun buildUrl(baseUrl: String): String {
    var endpoint = this.endpoint
    if (endpoint.contains("{")) {
      val template = UriTemplate.fromTemplate(endpoint)
      template.set(interpolations)
      endpoint = template.expand()
    }

    return if (endpoint.contains("://")) endpoint else baseUrl + endpoint
  }

  // Turns every entry into a name/value pair; upload entries are first sent to Qiniu and replaced by the upload result.
  fun buildComponents(ctx: ApiClient, httpData: ParamsBuilder): Observable<MutableList<Pair<String, String>>> {
    // An upload token is fetched only when hasUploads() is true. Otherwise the box holds null, which
    // the !! below requires never to meet an UploadEntry.
    val tokenObservable = if (httpData.hasUploads) {
      val tokenRequest = QiniuUploadTokenRequest()
      tokenRequest.prepare()
      ctx.execute(tokenRequest).map { QiniuTokenBox(it) }
    } else {
      Observable.just(QiniuTokenBox(null))
    }

    return tokenObservable.flatMap { qiniuTokenBox ->
      val qiniuUploadToken = qiniuTokenBox.qiniuUploadToken

      return@flatMap Observable.fromIterable(httpData.getEntries()).flatMap { item ->
        when (item) {
          is ParamEntry -> Observable.just(Pair(item.key, item.value))
          is UploadEntry -> {
            val uploadToken = qiniuUploadToken!!
            // The upload's result replaces the entry as that key's value.
            QiniuUploader.upload(uploadToken, item).map { info -> Pair(item.key, info) }
          }
          else -> Observable.error(LeafException("无法识别参数类型"))
        }
      }.toList().toObservable()
    }
  }

  fun buildRequest(ctx: ApiClient): Observable<Request> {
    return Observable.just(buildUrl(ctx.baseUrl)).flatMap { url ->
      val httpUrl = url.toHttpUrlOrNull()!!
      val urlBuilder = httpUrl.newBuilder()
      return@flatMap this.buildComponents(ctx, this.query).map { queries: MutableList<Pair<String, String>> ->
        queries.forEach { (k, v) ->
          urlBuilder.addQueryParameter(k, v)
        }
        urlBuilder.build().toString()
      }
    }.map {url ->
      val requestBuilder = Request.Builder().url(url)
      if (headers.isNotEmpty()) {
        // addHeader keeps duplicates, so each pair in the list is sent even when names repeat;
        // setHeader is what keeps one per name.
        headers.forEach { (k, v) ->  requestBuilder.addHeader(k, v) }
      }
      requestBuilder
    }.flatMap { requestBuilder: Request.Builder ->
      if (HttpMethod.requiresRequestBody(this@BaseRequest.method)) {
        this@BaseRequest.buildRequestBody(ctx).map { body -> requestBuilder.method(method, body).build() }
      } else {
        Observable.just(requestBuilder.method(method, null).build())
      }
    }
  }

  protected fun buildRequestBody(ctx: ApiClient): Observable<RequestBody> {
    val builder = FormBody.Builder()
    return buildComponents(ctx, this.body).flatMap { forms ->
      forms.forEach { (k, v) -> builder.add(k, v) }
      Observable.just(builder.build())
    }
  }

  protected fun putQueryBoolean(name: String, b: Boolean?) {
    query.putBoolean(name, b)
  }

  protected fun putQueryInteger(name: String, i: Int?) {
    query.putInteger(name, i)
  }

  protected fun putQueryLong(name: String, l: Long?) {
    query.putLong(name, l)
  }

  protected fun putQueryString(name: String, s: String?) {
    query.putString(name, s, "")
  }

  fun putBodyBoolean(name: String, b: Boolean?) {
    body.putBoolean(name, b)
  }

  fun putBodyDate(name: String, dateTime: DateTime) {
    body.putDateTime(name, dateTime)
  }

  fun putBodyDouble(name: String, d: Double?) {
    body.putDouble(name, d)
  }

  fun putBodyInteger(name: String, i: Int?) {
    body.putInteger(name, i)
  }

  fun putBodyLong(name: String, l: Long?) {
    body.putLong(name, l)
  }

  fun putBodyString(name: String, s: String?) {
    body.putString(name, s)
  }

  /**
   * Names are lowercased so that lookups ignore case. For a repeated header, OkHttp's get returns
   * the last value.
   */
  protected fun headersToMap(headers: Headers): HashMap<String, String> {
    val resHeaders = HashMap<String, String>()
    for (name in headers.names()) {
      resHeaders[name.lowercase()] = headers[name]?: ""
    }
    return resHeaders
  }

  /**
   * Replaces the first pair whose name matches exactly (case-sensitive) or appends a new one; a
   * null value is stored as "". For example, setHeader("Accept", "text/plain") replaces the
   * default Accept.
   */
  fun setHeader(name: String, s: String?) {
    val index = headers.indexOfFirst { name == it.first }
    if (index != -1) {
      headers[index] = Pair(name, s ?: "")
    } else {
      headers.add(Pair(name, s ?: ""))
    }
  }

  companion object {
    val unprocessableCode = 422
  }
}
