// Stand-in for Huawei AGConnect core (not served by any registry here): only the members this app calls, written from its callers.
package com.huawei.agconnect.config

import android.content.Context
import java.io.InputStream

/** A configuration stream that is opened only when the configuration is read. */
abstract class LazyInputStream(private val context: Context) {
    abstract fun get(context: Context): InputStream?

    internal fun open(): InputStream? = get(context)
}
