/*
 * A LinkedHashMap in insertion order that evicts the first-inserted entry once an insertion takes
 * it past maxSize. A null maxSize leaves it unbounded.
 */
package com.ll100.leaf.utils

class BoundedLinkedMap<T>(private val maxSize: Int?) : LinkedHashMap<Any, T>() {

    override val size: Int
        get() = super.size

    override val values: MutableCollection<T>
        get() = super.values

    override val entries: MutableSet<MutableMap.MutableEntry<Any, T>>
        get() = super.entries

    override val keys: MutableSet<Any>
        get() = super.keys
    
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, T>): Boolean {
        // Consulted after each insertion. With maxSize 2, a third new key makes size 3, so the
        // eldest entry is removed and size returns to 2.
        return maxSize != null && size > maxSize!!
    }
}
