package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ll100.leaf.ui.common.other.defaults.UpdateDefaults
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties

/**
 * The app's settings: the fixed ones from assets/settings.properties (server address, client
 * credentials, SDK keys) and the switches the user changes, kept in the shared preferences.
 * storageDir is where recordings and copied files go.
 */
class Settings(
    private val properties: Properties,
    private val preferences: SharedPreferences,
    private val storageDir: File
) {
    // No trailing "/": request paths are appended. The debug switch selects the staging server.
    val baseUrl: String
        get() = properties.getProperty(if (isDebugEnabled()) "STAGING_BASE_URL" else "BASE_URL")

    // Holds CLIENT_ID and CLIENT_SECRET.
    val basicAuth: Properties
        get() = properties

    val wechatAppId: String
        get() = properties.getProperty("WECHAT_APP_ID")

    val analyticsDisabled: Boolean
        get() = properties.getProperty("ANALYTICS_DISABLED") == "true"

    fun loadProperties(): Properties = properties

    // Values already chosen are kept.
    fun applyDefaults(defaults: UpdateDefaults) {
        if (!preferences.contains(UPDATE_CHANNEL)) {
            setUpdateChannel(defaults.channel)
        }
    }

    fun appChannel(): String = preferences.getString(UPDATE_CHANNEL, null).orEmpty()

    fun setUpdateChannel(channel: String) {
        preferences.edit { putString(UPDATE_CHANNEL, channel) }
    }

    fun xiaomiAppId(): String = properties.getProperty("XIAOMI_APP_ID")

    fun xiaomiAppKey(): String = properties.getProperty("XIAOMI_APP_KEY")

    fun heytapAppKey(): String = properties.getProperty("HEYTAP_APP_KEY")

    fun heytapAppSecret(): String = properties.getProperty("HEYTAP_APP_SECRET")

    fun fallbackPushAppId(): String = properties.getProperty("PUSH_APP_ID")

    fun fallbackPushAppKey(): String = properties.getProperty("PUSH_APP_KEY")

    // When set, signing out or lacking a session never opens the login screen.
    fun isSessionDisabled(): Boolean = properties.getProperty("SESSION_DISABLED") == "true"

    fun isAntiBlueLightEnabled(): Boolean = preferences.getBoolean(ANTI_BLUE_LIGHT, false)

    fun setAntiBlueLightEnabled(enabled: Boolean) {
        preferences.edit { putBoolean(ANTI_BLUE_LIGHT, enabled) }
    }

    fun isDebugEnabled(): Boolean = preferences.getBoolean(DEBUG, false)

    fun setDebugEnabled(enabled: Boolean) {
        preferences.edit { putBoolean(DEBUG, enabled) }
    }

    fun isTeacherSimpleMode(): Boolean = preferences.getBoolean(TEACHER_SIMPLE_MODE, false)

    fun setTeacherSimpleMode(enabled: Boolean) {
        preferences.edit { putBoolean(TEACHER_SIMPLE_MODE, enabled) }
    }

    fun speechOptions(): File = storageDir

    // Whether a main screen is running in this process; set by the main screens, not stored.
    private var mainActivityLaunched = false

    fun isMainActivityLaunched(): Boolean = mainActivityLaunched

    fun setMainActivityLaunched(launched: Boolean) {
        mainActivityLaunched = launched
    }

    /**
     * True at most once a day: the first call of a day records the day, so the update check that
     * screens run on resume happens once a day.
     */
    fun needsUpdate(): Boolean {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (preferences.getString(UPDATE_CHECKED_ON, null) == today) {
            return false
        }
        preferences.edit { putString(UPDATE_CHECKED_ON, today) }
        return true
    }

    companion object {
        private const val UPDATE_CHANNEL = "update_channel"
        private const val ANTI_BLUE_LIGHT = "anti_blue_light"
        private const val DEBUG = "debug"
        private const val TEACHER_SIMPLE_MODE = "teacher_simple_mode"
        private const val UPDATE_CHECKED_ON = "update_checked_on"

        fun load(stream: InputStream, preferences: SharedPreferences, storageDir: File): Settings {
            val properties = Properties()
            stream.use { properties.load(it) }
            return Settings(properties, preferences, storageDir)
        }
    }
}
