/*
 * Groups added items into lists keyed by action's result, kept in add order.
 */
package com.ll100.leaf.model

class Grouper<K, T>(private val action: (v: T) -> K) {

  private val groups = hashMapOf<K, MutableList<T>>()

  fun findLast(key: K): T? {
    return groups.get(key)?.last()
  }

  fun findAll(key: K): MutableList<T> {
    // Unknown keys get a fresh empty list that is not stored in the map.
    return groups.get(key) ?: mutableListOf()
  }

  fun add(item: T) {
    val key = action(item)
    val list = groups.get(key) ?: mutableListOf()
    list.add(item)
    groups[key] = list
  }

}
