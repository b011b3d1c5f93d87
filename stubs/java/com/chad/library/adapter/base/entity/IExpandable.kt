// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base.entity

interface IExpandable<T> {
    fun getSubItems(): MutableList<T>?
    fun getLevel(): Int
}
