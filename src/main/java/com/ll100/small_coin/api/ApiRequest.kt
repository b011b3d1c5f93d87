/*
 * Base for API requests: subclasses set url and collect query parameters and headers through the
 * helpers, then toRequest builds an OkHttp Request from them via createRequestBuilder.
 */
package com.ll100.small_coin.api

import java.util.LinkedList

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody

public abstract class ApiRequest {
    private var queryParams: MutableList<Pair<String, String>> = LinkedList()
    private var headers: MutableList<Pair<String, String>> = LinkedList()

    /**
     * Every request starts with Accept: application/json, which setHeader("Accept", ...) would
     * replace.
     */
    init {
        headers.add( Pair("Accept", "application/json") )
    }

    lateinit var url: String

    // The server's address, e.g. "http://127.0.0.1:18080", from the settings.
    lateinit var baseUrl: String

    /**
     * Parameters go in the query string, so the body is an empty form.
     */
    protected fun toFormBody() :RequestBody {
        return FormBody.Builder().build()
    }

    protected fun createRequestBuilder(url: String): Request.Builder {
        val urlBuilder = url.toHttpUrlOrNull()?.newBuilder()
        val withQuery= queryParams.fold<Pair<String, String>, HttpUrl.Builder?>(urlBuilder, {acc: HttpUrl.Builder?, next: Pair<String, String> -> acc?.addQueryParameter(next.first, next.second)})
        val requestBuilder = Request.Builder().url(withQuery?.build().toString())
        if(headers.isNotEmpty()) {
            headers.forEach { pair -> requestBuilder.addHeader(pair.first, pair.second) }
        }
        return requestBuilder
    }

    /**
     * Appends without deduplicating, so a repeated name is sent once per call; null becomes an
     * empty value.
     */
    public fun addQueryParam(name: String, value: String?) {
        queryParams.add( Pair(name, value ?: "") )
    }

    /**
     * Replaces the first header with the same name, else appends; null is stored as an empty
     * string.
     */
    public fun setHeader(name: String, value: String?) {
        val index = headers.indexOfFirst { pair -> pair.first == name }
        if (index != -1) {
            headers[index] = Pair(name, value ?: "")
        } else {
            headers.add(Pair(name, value ?: ""))
        }
    }

    abstract fun toRequest(): Request
}
