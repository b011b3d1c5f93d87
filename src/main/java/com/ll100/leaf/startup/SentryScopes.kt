package com.ll100.leaf.startup

import com.ll100.leaf.model.Account
import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User

/**
 * Reports from now on name the signed-in account.
 */
class SentryAccountScope(private val account: Account) : ScopeCallback {
    override fun run(scope: IScope) {
        scope.user = sentryUser(account)
    }
}

/**
 * Like SentryAccountScope, and records the switch as a breadcrumb.
 */
class SentryAccountSwitchScope(private val account: Account) : ScopeCallback {
    override fun run(scope: IScope) {
        scope.user = sentryUser(account)
        scope.addBreadcrumb(Breadcrumb.info("account switched"))
    }
}

object SentryLogoutScope : ScopeCallback {
    override fun run(scope: IScope) {
        scope.user = null
    }
}

/**
 * No DSN is configured for this build, so the SDK stays disabled.
 */
object SentryOptionsConfigurer : Sentry.OptionsConfiguration<SentryAndroidOptions> {
    override fun configure(options: SentryAndroidOptions) {
        options.dsn = ""
    }
}

private fun sentryUser(account: Account): User {
    val user = User()
    user.id = account.id.toString()
    user.username = account.usercode
    return user
}
