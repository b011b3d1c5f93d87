package com.ll100.leaf.model

/**
 * A list of records with Grouper indexes over it. collectIds() runs once, at construction, to
 * register the indexes; each added record is then filed into every index. The first index is the
 * primary one that find() looks up.
 */
abstract class ListQuery<T> {
    private val records = mutableListOf<T>()
    private val indexes = mutableListOf<Grouper<*, T>>()

    init {
        collectIds()
    }

    abstract fun collectIds()

    fun source(): List<T> = records

    fun <K> List<T>.selectBy(action: (T) -> K): Grouper<K, T> {
        val grouper = Grouper(action)
        forEach { grouper.add(it) }
        return grouper
    }

    fun update(index: Grouper<*, T>) {
        indexes.add(index)
    }

    fun add(item: T) {
        records.add(item)
        indexes.forEach { it.add(item) }
    }

    @Suppress("UNCHECKED_CAST")
    fun find(key: Any?): T? = (indexes.firstOrNull() as Grouper<Any?, T>?)?.findLast(key)
}
