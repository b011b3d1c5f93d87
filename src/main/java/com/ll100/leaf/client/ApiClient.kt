package com.ll100.leaf.client

import h.a.i_2

interface ApiClient {
    /**
     * The type parameter of the return value matches that of the request.
     */
    fun <T : Any> execute(request: JsonRequest<T>): i_2<T>
    fun getBaseUrl(): String
}
