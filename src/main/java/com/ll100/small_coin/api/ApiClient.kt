/*
 * Turns requests into RxJava Observables backed by OkHttp. Nothing runs until subscription; then,
 * on the io scheduler, execute sets the Authorization header by the request's auth type, builds
 * the call and blocks on it, and fetch maps the Response through the request's own parser.
 */
package com.ll100.small_coin.api

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

public class ApiClient {

    /**
     * A new client with these settings is built for every call.
     */
    private fun createHttpClient() : OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder
            // timeout 30 seconds
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        // log
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        builder.addNetworkInterceptor(logging)
        return builder.build()
    }

    private fun <T> execute(request: ModelRequest<T>): Observable<Response> {
        return Observable.fromCallable(object : Callable<Response>{
            override fun call(): Response {
                // Headers must be set before toRequest, since the builder copies the header list
                // then; a request of both kinds ends with the Basic credential, because setHeader
                // overwrites by name.
                if (request is TokenAuthenticated) {
                    request.setHeader("Authorization" , request.token)
                }
                if (request is BasicAuthenticated) {
                    val credential = Credentials.basic(request.clientId, request.clientSecret)
                    request.setHeader("Authorization" , credential)
                }
                val httpRequest = request.toRequest()
                val client = createHttpClient()
                val response = client.newCall(httpRequest).execute()
                return response
            }
        }).subscribeOn(Schedulers.io())
            .take(1)
    }

    public fun <T> fetch(request: ModelRequest<T>): Observable<T> {
        return execute(request)
            .map(ResponseMapper<T, T>(request))
    }
}
