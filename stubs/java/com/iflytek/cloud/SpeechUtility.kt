// Stand-in for iFlytek MSC (not served by any registry here): only the members this app calls, written from its callers.
package com.iflytek.cloud

import android.content.Context

/** Keeps the "key=value,key=value" parameters the app starts the speech services with. */
class SpeechUtility private constructor(private val params: String) {
    companion object {
        private var utility: SpeechUtility? = null

        @JvmStatic
        @Synchronized
        fun createUtility(context: Context, params: String): SpeechUtility =
            SpeechUtility(params).also { utility = it }
    }
}
