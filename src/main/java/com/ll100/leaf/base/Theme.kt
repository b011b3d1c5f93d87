package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The theme variant ("teacher" or none) kept in the shared preferences.
 */
class Theme private constructor(private val preferences: SharedPreferences) {
    fun applyVariant(variant: String?) {
        preferences.edit { putString(VARIANT, variant) }
    }

    companion object {
        private const val VARIANT = "theme_variant"

        fun fromPreferences(preferences: SharedPreferences): Theme = Theme(preferences)
    }
}
