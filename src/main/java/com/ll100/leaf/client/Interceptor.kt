/*
 * Hook that sees each request and passes it, possibly altered, to chain to obtain the response.
 */
package com.ll100.leaf.client

import okhttp3.Response

interface Interceptor {

  fun intercept(request: BaseRequest, chain: (BaseRequest) -> io.reactivex.Observable<Response>): io.reactivex.Observable<Response>

}
