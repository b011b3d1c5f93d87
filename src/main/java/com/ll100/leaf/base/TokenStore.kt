/*
 * Loads the saved token into the holder when constructed, writes each new token as JSON, and
 * removes it on reset.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.AuthSession
import com.ll100.leaf.utils.JsonCodec

/**
 * A TokenHolder whose token survives restarts in the shared preferences.
 */
class TokenStore(private val preferences: SharedPreferences) : TokenHolder() {
    init {
        // With nothing stored, the holder starts with a null token.
        assignToken(preferences.getString(TOKEN, null)?.let { JsonCodec.fromJson(it, AuthSession::class.java) })
    }

    override fun onTokenChanged(token: AuthSession) {
        preferences.edit { putString(TOKEN, JsonCodec.toJson(token)) }
    }

    override fun onReset() {
        // Clears the token in memory as well as the stored copy.
        assignToken(null)
        preferences.edit { remove(TOKEN) }
    }

    companion object {
        private const val TOKEN = "token"
    }
}
