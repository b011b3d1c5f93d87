// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base.entity

/** An item of a tree list that keeps its children; the subclass says its level. */
abstract class AbstractExpandableItem<T> : IExpandable<T> {
    private var subItems: MutableList<T>? = null

    override fun getSubItems(): MutableList<T>? = subItems

    fun addSubItem(subItem: T) {
        (subItems ?: ArrayList<T>().also { subItems = it }).add(subItem)
    }
}
