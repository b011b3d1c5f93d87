package com.ll100.leaf.base

import com.ll100.leaf.model.Account

/**
 * Told by AccountStore when an account signs in (or is already signed in when the observer is
 * added), when the stored account is replaced, and on sign-out.
 */
interface AccountObserver {
    fun onLogin(account: Account)

    fun onAccountChanged(newAccount: Account, oldAccount: Account?)

    fun onLogout()
}
