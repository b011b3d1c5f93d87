// Stand-in for Stetho (not served by any registry here): only the members this app calls, written from its callers.
package com.facebook.stetho

import android.content.Context

/** The debug inspector is not available here: initialising it does nothing. */
object Stetho {
    @JvmStatic
    fun initializeWithDefaults(context: Context) {
    }
}
