// Stand-in for Anko commons (not served by any registry here): only the members this app calls, written from its callers.
package org.jetbrains.anko

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** A Bundle holding each pair under its key, stored with the put method that fits the value's type. */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val bundle = Bundle(params.size)
    for ((key, value) in params) {
        when (value) {
            null -> bundle.putSerializable(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Short -> bundle.putShort(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is ByteArray -> bundle.putByteArray(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is ShortArray -> bundle.putShortArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            is Array<*> -> {
                val component = value.javaClass.componentType!!
                // Arrays whose elements are not strings, char sequences or parcelables are stored
                // whole as a Serializable in this stub, unlike Anko, which throws for them.
                @Suppress("UNCHECKED_CAST")
                when {
                    String::class.java.isAssignableFrom(component) -> bundle.putStringArray(key, value as Array<String?>)
                    CharSequence::class.java.isAssignableFrom(component) -> bundle.putCharSequenceArray(key, value as Array<CharSequence?>)
                    Parcelable::class.java.isAssignableFrom(component) -> bundle.putParcelableArray(key, value as Array<Parcelable?>)
                    else -> bundle.putSerializable(key, value)
                }
            }
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("bundleOf: value of type ${value.javaClass.name} for key \"$key\" cannot be put in a Bundle")
        }
    }
    return bundle
}
