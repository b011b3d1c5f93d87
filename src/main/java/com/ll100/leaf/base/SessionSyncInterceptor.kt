package com.ll100.leaf.base

import com.ll100.leaf.client.BaseRequest
import com.ll100.leaf.client.Interceptor
import com.ll100.leaf.client.LeafClient
import io.reactivex.Observable
import okhttp3.Response

/**
 * The last interceptor before the network. Nothing in the server's answers is known that the
 * session would have to follow, so requests and responses pass unchanged.
 */
class SessionSyncInterceptor(private val client: LeafClient, private val session: AccountStore) : Interceptor {
    override fun intercept(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response> {
        return chain(request)
    }
}
