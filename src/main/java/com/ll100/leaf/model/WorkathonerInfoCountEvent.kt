package com.ll100.leaf.model

/**
 * Tells the student's main screen that the homework badge may have changed. Events with the same
 * keys are one change. Without a count, the count must be fetched from the server.
 */
class WorkathonerInfoCountEvent(
    private val primary: Long,
    private val secondary: Long,
    private val knownCount: Int? = null
) {
    fun primaryKey(): Long = primary

    fun secondaryKey(): Long = secondary

    fun shouldFetch(): Boolean = knownCount == null

    fun count(): Int = knownCount ?: 0
}
