// Stand-in for kotterknife (not served by any registry here): only the members this app calls, written from its callers.
package kotterknife

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    ViewBinding(id, false) { it.window?.peekDecorView() }

fun <V : View> Activity.bindOptionalView(id: Int): ReadOnlyProperty<Activity, V?> =
    ViewBinding(id, true) { it.window?.peekDecorView() }

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    ViewBinding(id, false) { it }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> =
    ViewBinding(id, false) { it.window?.peekDecorView() }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
    ViewBinding(id, false) { it.view }

/** A dialog fragment's views live in its dialog when it shows as one, else in its own view. */
fun <V : View> DialogFragment.bindView(id: Int): ReadOnlyProperty<DialogFragment, V> =
    ViewBinding(id, false) { it.dialog?.window?.peekDecorView() ?: it.view }

/**
 * Looks the view up on first read and keeps it while the root it was found in stays the same
 * (a fragment gets a new root when its view is recreated). A view not found yet is looked up
 * again on the next read.
 */
private class ViewBinding<in T, out V : View?>(
    private val id: Int,
    private val optional: Boolean,
    private val root: (T) -> View?
) : ReadOnlyProperty<T, V> {
    private var foundIn: View? = null
    private var found: View? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        val r = root(thisRef)
        if (found == null || r != null && r !== foundIn) { // a view once found stays after its hierarchy is gone
            found = r?.findViewById(id)
            foundIn = r
        }
        val view = found
        if (view == null && !optional) {
            val name = try {
                r?.resources?.getResourceEntryName(id)
            } catch (e: Resources.NotFoundException) {
                null
            }
            val where = if (r == null) "no view hierarchy yet" else "not found"
            throw IllegalStateException(
                "View ID 0x${Integer.toHexString(id)}${if (name != null) " ($name)" else ""} for '${property.name}' " +
                    "in ${(thisRef as Any?)?.javaClass?.name}: $where"
            )
        }
        @Suppress("UNCHECKED_CAST")
        return view as V
    }
}
