// Stand-in for the Heytap (OPPO) MSP push SDK (not served by any registry here): only the members this app calls, written from its callers.
package com.heytap.msp.push

import android.content.Context

/** There is no Heytap push service here: init does nothing and isSupportPush() is false. */
object HeytapPushManager {
    @JvmStatic
    fun init(context: Context, debugMode: Boolean) {
    }

    @JvmStatic
    fun isSupportPush(): Boolean = false
}
