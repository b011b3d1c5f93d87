// Stand-in for Anko commons (not served by any registry here): only the members this app calls, written from its callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(this, T::class.java, params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = AnkoInternals.createIntent(this, T::class.java, params)
    // Started from a non-Activity context, an activity needs a task of its own.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(this, T::class.java, params), requestCode)

/** Opens [url] in whatever app views it; false when no app can. */
fun Context.browse(url: String, newTask: Boolean = false): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask || this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
