// Stand-in for Anko commons (not served by any registry here): only the members this app calls, written from its callers.
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import org.jetbrains.anko.bundleOf

object AnkoInternals {

    /** An explicit intent for [clazz] carrying [params] as extras (the body of `intentFor`). */
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) intent.putExtras(bundleOf(*params))
        return intent
    }
}
