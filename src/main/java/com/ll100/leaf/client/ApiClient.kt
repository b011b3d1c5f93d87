/*
 * Contract for running a JsonRequest and getting its decoded result as an RxJava Observable, plus
 * the base URL the requests use.
 */
package com.ll100.leaf.client

import io.reactivex.Observable

interface ApiClient {
    fun <T> execute(request: JsonRequest<out T>): Observable<T>
    val baseUrl: String
}
