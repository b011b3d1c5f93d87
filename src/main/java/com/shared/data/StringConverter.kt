package com.shared.data

/**
 * Turns a value into text and back, e.g. to keep it in the shared preferences. decode(null) and
 * unreadable text give null.
 */
interface StringConverter<T> {
    fun decode(s: String?): T?

    fun encode(`object`: T): String
}
