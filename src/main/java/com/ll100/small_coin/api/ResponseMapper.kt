/*
 * Adapts a request's parseResponse to an RxJava Function so fetch can map each Response.
 */
package com.ll100.small_coin.api

import io.reactivex.functions.Function

import okhttp3.Response

internal class ResponseMapper<T, R>(private val request: ModelRequest<T>) : Function<Response, T> {
    override fun apply(responce: Response): T {
        return request.parseResponse(responce)
    }
}
