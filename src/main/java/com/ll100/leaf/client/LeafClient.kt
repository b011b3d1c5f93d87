package com.ll100.leaf.client

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The OkHttp implementation of ApiClient. A request passes the interceptors in the order they were added (the first
 * is the outermost), is then built, sent with the app's User-Agent on the io scheduler, and parsed by itself.
 */
class LeafClient(private val httpClient: OkHttpClient, override val baseUrl: String, private val userAgent: String) : ApiClient {
  val interceptors: MutableList<Interceptor> = ArrayList()

  override fun <T> execute(request: JsonRequest<out T>): Observable<T> {
    return proceed(0, request).map { request.parseResponse(it) }
  }

  private fun proceed(index: Int, request: BaseRequest): Observable<Response> {
    if (index < interceptors.size) {
      return interceptors[index].intercept(request) { proceed(index + 1, it) }
    }
    return request.buildRequest(this).map { httpClient.newCall(it.newBuilder().header("User-Agent", userAgent).build()).execute() }
        .subscribeOn(Schedulers.io())
  }
}
