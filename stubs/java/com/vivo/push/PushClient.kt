// Stand-in for the vivo push SDK (not served by any registry here): only the members this app calls, written from its callers.
package com.vivo.push

import android.content.Context

/** There is no vivo push service here, so isSupport is false and the app picks another channel. */
class PushClient private constructor() {
    val isSupport: Boolean
        get() = false

    companion object {
        private var instance: PushClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushClient = instance ?: PushClient().also { instance = it }
    }
}
