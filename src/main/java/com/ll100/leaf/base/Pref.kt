package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit
import com.shared.data.StringConverter

/**
 * One value kept in the shared preferences under key, stored as the converter's text. get() is
 * null when nothing (or nothing readable) is stored.
 */
class Pref<T>(
    private val preferences: SharedPreferences,
    private val key: String,
    private val converter: StringConverter<T>
) {
    fun get(): T? {
        return converter.decode(preferences.getString(key, null))
    }

    fun set(value: T) {
        preferences.edit { putString(key, converter.encode(value)) }
    }

    fun delete() {
        preferences.edit { remove(key) }
    }
}
