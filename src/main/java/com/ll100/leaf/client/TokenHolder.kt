/*
 * Keeps the current auth session used to sign requests. setToken stores the session and then calls
 * onTokenChanged, which subclasses can override. assignToken stores it without that callback and
 * also accepts null, which sends reads back to the empty fallback.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession

open class TokenHolder {
  private var storedToken: AuthSession? = null

  // Falls back to an empty token when none has been stored yet.
  val token: AuthSession
    get() {
      return if (storedToken != null) {
        storedToken!!
      } else {
        AuthSession()
      }
    }

  open fun onReset() {
  }

  open fun runIfPresent(runnable: Runnable?) {
    if (runnable != null) {
      runnable.run()
    }
  }

  fun setToken(token: AuthSession) {
    this.storedToken = token
    onTokenChanged(token)
  }

  protected fun assignToken(token: AuthSession?) {
    this.storedToken = token
  }

  protected open fun onTokenChanged(token: AuthSession) {}
}
