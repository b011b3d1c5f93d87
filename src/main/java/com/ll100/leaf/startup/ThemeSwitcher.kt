/*
 * Sets the theme variant by role at login: teacher accounts get the "teacher" variant and others
 * get none. initialize must run before login because theme is lateinit, and other account events
 * change nothing.
 */
package com.ll100.leaf.startup

import com.ll100.leaf.base.AccountObserver
import com.ll100.leaf.base.Theme
import com.ll100.leaf.model.Account

class ThemeSwitcher : AccountObserver {
    lateinit var theme: Theme

    override fun onLogin(account: Account) {
        if (account.isTeacher) {
            theme.applyVariant("teacher")
        } else {
            theme.applyVariant(null)
        }
    }

    fun initialize(theme: Theme) {
        this.theme = theme
    }

    override fun onAccountChanged(newAccount: Account, oldAccount: Account?) {}

    override fun onLogout() {}
}
