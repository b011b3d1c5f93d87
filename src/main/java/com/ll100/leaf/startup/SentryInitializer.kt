/*
 * Starts Sentry and changes its scope on account events. Login and account change build a scope
 * callback from the account, logout applies a fixed one, and initSentry passes
 * SentryOptionsConfigurer to SentryAndroid.init.
 */
package com.ll100.leaf.startup

import android.content.Context
import com.ll100.leaf.base.AccountObserver
import com.ll100.leaf.model.Account
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

class SentryInitializer : AccountObserver {
    override fun onLogin(account: Account) {
        Sentry.configureScope(SentryAccountScope(account))
    }

    override fun onAccountChanged(newAccount: Account, oldAccount: Account?) {
        Sentry.configureScope(SentryAccountSwitchScope(newAccount))
    }

    override fun onLogout() {
        Sentry.configureScope(SentryLogoutScope)
    }

    fun initSentry(context: Context) {
        SentryAndroid.init(context, SentryOptionsConfigurer)
    }
}
