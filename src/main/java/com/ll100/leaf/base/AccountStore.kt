package com.ll100.leaf.base

import android.content.SharedPreferences
import com.ll100.leaf.client.LeafClient
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.Account
import com.ll100.leaf.utils.GsonConverter
import com.google.gson.reflect.TypeToken
import java.util.Date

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
     * The question cart: subject id → ids of the questions put in it, in order.
     */
    val cartQuestionIds = Pref(preferences, "cart_question_ids",
        GsonConverter<HashMap<Long, ArrayList<Long>>>(object : TypeToken<HashMap<Long, ArrayList<Long>>>() {}.type))
    private val wechatBindChecked = Pref(preferences, "wechat_bind_checked_at", GsonConverter<Date>(Date::class.java))

    /**
     * Page id → the revision of that page the user accepted (pages prompted by PromptCheckDialog).
     */
    val acceptedRevisions = Pref(preferences, "accepted_revisions",
        GsonConverter<HashMap<Long, String>>(object : TypeToken<HashMap<Long, String>>() {}.type))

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
     * When the user last dismissed or passed the WeChat binding check.
     */
    fun wechatBindCheckedPref(): Pref<Date> = wechatBindChecked

    /**
     * The list position last shown for a cached list, by the list's key.
     */
    fun pageCache(key: String): Pref<Int> = Pref(preferences, "page_cache_$key", GsonConverter<Int>(Int::class.javaObjectType))

    /**
     * The schoolbook last chosen, by key (a teachership's cache key, or "DEFAULT").
     */
    fun schoolbookId(key: String): Pref<Long> = Pref(preferences, "schoolbook_id_$key", GsonConverter<Long>(Long::class.javaObjectType))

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
