/*
 * Contract that resolves a Long id to an Answer, or null if there is none.
 */
package com.ll100.leaf.ui.common.testable

interface AudioSourceFactory {
    fun create (id: Long) : Answer?
}
