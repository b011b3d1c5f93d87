// Stand-in for Huawei AGConnect core (not served by any registry here): only the members this app calls, written from its callers.
package com.huawei.agconnect.config

import android.content.Context
import java.io.IOException

/**
 * Holds the services configuration text. overlayWith reads the given stream once (a null or
 * unreadable stream leaves the configuration as it was); nothing here talks to Huawei services.
 */
class AGConnectServicesConfig private constructor() {
    private var json = "{}"

    fun overlayWith(stream: LazyInputStream) {
        val input = stream.open() ?: return
        try {
            json = input.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: IOException) {
            // keep the previous configuration
        }
    }

    companion object {
        private var instance: AGConnectServicesConfig? = null

        @JvmStatic
        @Synchronized
        fun fromContext(context: Context): AGConnectServicesConfig =
            instance ?: AGConnectServicesConfig().also { instance = it }
    }
}
