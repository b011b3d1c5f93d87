// Stand-in for Stetho (not served by any registry here): only the members this app calls, written from its callers.
package com.facebook.stetho.okhttp3

import okhttp3.Interceptor
import okhttp3.Response

/** Passes every request on unchanged (there is no inspector to report to). */
class StethoInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
