package com.ll100.leaf.base

import android.content.SharedPreferences
import com.ll100.leaf.client.LeafClient
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.Account
import com.ll100.leaf.utils.GsonConverter

/**
 * The signed-in session: the token holder, the account and the revisions of the privacy pages the
 * user accepted, kept in the shared preferences, plus the observers told about sign-in, account
 * changes and sign-out.
 */
class AccountStore(
    private val client: LeafClient,
    private val preferences: SharedPreferences,
    private val tokenHolder: TokenHolder
) {
    private val observers = mutableListOf<AccountObserver>()
    private val account = Pref(preferences, "account", GsonConverter<Account>(Account::class.java))
    private val privacyRevision = Pref(preferences, "privacy_revision", GsonConverter<Int>(Int::class.javaObjectType))
    private val teenagerPrivacyRevision = Pref(preferences, "teenager_privacy_revision", GsonConverter<Int>(Int::class.javaObjectType))

    /**
     * An observer added while an account is stored is told onLogin at once.
     */
    fun addObserver(observer: AccountObserver) {
        observers.add(observer)
        account.get()?.let { observer.onLogin(it) }
    }

    fun currentAccount(): Pref<Account> = account

    fun currentTokenHolder(): TokenHolder = tokenHolder

    fun acceptedPrivacyRevision(): Pref<Int> = privacyRevision

    fun acceptedTeenagerPrivacyRevision(): Pref<Int> = teenagerPrivacyRevision

    /**
     * Stores the account; observers get onLogin when none was stored, else onAccountChanged.
     */
    fun updateAccount(newAccount: Account) {
        val oldAccount = account.get()
        account.set(newAccount)
        if (oldAccount == null) {
            observers.forEach { it.onLogin(newAccount) }
        } else {
            observers.forEach { it.onAccountChanged(newAccount, oldAccount) }
        }
    }

    /**
     * Signs out: drops the token and the account, then tells the observers.
     */
    fun clear() {
        tokenHolder.onReset()
        account.delete()
        observers.forEach { it.onLogout() }
    }
}
