package com.ll100.leaf.ui.common

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ll100.leaf.base.AccountStore
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.LeafClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Brings the data an older version of the app left on the device up to this version's form. The
 * version of the stored data is kept in the shared preferences; each step raises it by one.
 * Step 1: the stored account is fetched again from the server, so it is kept in this version's form.
 */
class Migrations(private val client: LeafClient, private val session: AccountStore) {

    /**
     * A store that names no data version and holds no sign-in is a new install: it starts at the
     * current version, with nothing to bring over.
     */
    fun attach(activity: BaseActivity) {
        val preferences = preferencesOf(activity)
        if (!preferences.contains(DATA_VERSION) && session.currentTokenHolder().token.accessToken == null) {
            preferences.edit { putInt(DATA_VERSION, CURRENT_VERSION) }
        }
    }

    fun needsMigration(activity: BaseActivity): Boolean {
        return preferencesOf(activity).getInt(DATA_VERSION, 0) < CURRENT_VERSION
    }

    /**
     * Runs the missing steps in order and emits the version reached. A failed step leaves the
     * version where it was, so the next try starts at that step again. The result arrives on the
     * main thread.
     */
    fun migrate(activity: BaseActivity): Observable<Int> {
        val preferences = preferencesOf(activity)
        val from = preferences.getInt(DATA_VERSION, 0)
        var steps = Observable.just(from)
        for (version in from + 1..CURRENT_VERSION) {
            steps = steps.concatMap { step(version).map { version } }
                .doOnNext { reached -> preferences.edit { putInt(DATA_VERSION, reached) } }
        }
        return steps.observeOn(AndroidSchedulers.mainThread())
    }

    private fun step(version: Int): Observable<Unit> {
        return when (version) {
            1 -> refreshAccount()
            else -> Observable.just(Unit)
        }
    }

    private fun refreshAccount(): Observable<Unit> {
        if (session.currentTokenHolder().token.accessToken == null) {
            return Observable.just(Unit)
        }
        val request = AccountRequest()
        request.prepare()
        return client.execute(request).map { session.updateAccount(it) }
    }

    private fun preferencesOf(activity: BaseActivity): SharedPreferences = activity.app.sharedPreferences

    companion object {
        private const val DATA_VERSION = "data_version"
        private const val CURRENT_VERSION = 1
    }
}
