/*
 * Signs ApiRequest calls with the stored session and recovers from an expired token. intercept
 * adds the Authorization header, runs the chain and passes each response to RetryOnInvalidGrant.
 * On a 401, or on a JSON 400 whose error is invalid_grant, that class waits on a shared refresh
 * call, which saves the new session in the TokenHolder. It then marks the request and runs
 * intercept again, so the new header is used. The refreshSingle field, guarded by lock, lets
 * concurrent failures share one refresh and is cleared when that refresh ends.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.AuthSession
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.Response

class TokenRefreshInterceptor(private val tokenHolder: TokenHolder, private val client: LeafClient) : Interceptor {
  private var refreshSingle: Observable<AuthSession>? = null
  private val lock = ReentrantLock()

  override fun intercept(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response> {
    if (request is ApiRequest) {
      val session = tokenHolder.token
      // With no access token the request goes out without the header; other request types skip
      // both the signing and the retry.
      if (session.accessToken != null) {
        request.setHeader("Authorization", session.httpAuthorizationHeader())
      }
      return chain(request)
          .flatMap(RetryOnInvalidGrant(request, chain))
    } else {
      return chain(request)
    }
  }

  fun clearRefreshCache() {
    lock.withLock {
      refreshSingle = null
    }
  }

  fun getTokenHolder(): TokenHolder {
    return tokenHolder
  }

  @Throws(IOException::class)
  fun isInvalidGrant(response: Response): Boolean {
    if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) return true
    if (response.code == HttpURLConnection.HTTP_BAD_REQUEST) {
      if (response.header("content-type")?.contains("json") == true) {
        return try {
          val gson = Gson()
          // Reads a copy of the body, so a 400 that is not an invalid grant still carries its body on.
          val json = gson.fromJson(response.peekBody(Long.MAX_VALUE).string(), JsonObject::class.java)
          "invalid_grant" == json?.get("error")?.asString
        } catch (e: JsonParseException) {
          false
        }
      }
    }
    return false
  }

  // Refreshes the token once on an invalid grant and replays the request.
  private inner class RetryOnInvalidGrant(
      private val request: BaseRequest,
      private val chain: (BaseRequest) -> Observable<Response>
  ) : Function<Response, ObservableSource<Response>> {

    @Throws(IOException::class)
    override fun apply(response: Response): ObservableSource<Response> {
      if (isInvalidGrant(response)) {
        // The flag is set before the replay, so a second invalid grant ends in an error instead of
        // refreshing in a loop.
        if (request.attributes["refresh_token_invoked"] != null) {
          return Observable.error(ClientRequestException("用户凭证过期，请重试，如多次失败，请重新登录. 错误信息: " + request.endpoint))
        }

        val refreshToken = tokenHolder.token.refreshToken
        // Without a refresh token no refresh can happen, so the original failing response is
        // passed on unchanged.
        if (refreshToken == null || refreshToken.isEmpty()) {
          return Observable.just(response)
        }

        return getRefreshSingle().flatMap(RetryAfterRefresh())
      }

      return Observable.just(response)
    }

    private inner class RetryAfterRefresh : Function<AuthSession, ObservableSource<Response>> {
      override fun apply(it: AuthSession): ObservableSource<Response> {
        // Calling intercept again reads the token that doOnNext has just stored, so the replayed
        // request carries the new header.
        request.attributes["refresh_token_invoked"] = true
        return this@TokenRefreshInterceptor.intercept(request, chain)
      }
    }
  }

  // Shares a single pending refresh call among concurrent requests.
  fun getRefreshSingle(): Observable<AuthSession> {
    return lock.withLock {
      if (refreshSingle == null) {
        val refreshRequest = RefreshTokenRequest()
        refreshRequest.refresh()
        refreshRequest.setToken(tokenHolder.token)
        // With take(1).replay(1).autoConnect(), the first subscriber starts the call and every
        // later subscriber gets the same session. Clearing the cache when the call ends lets the
        // next expiry start a new refresh.
        refreshSingle = client.execute(refreshRequest)
            .doOnNext { t -> tokenHolder.setToken(t) }
            .doOnError { clearRefreshCache() }
            .doOnTerminate{ clearRefreshCache() }
            .subscribeOn(Schedulers.io()).take(1).replay(1)
            .autoConnect()
      }

      refreshSingle!!
    }
  }
}
