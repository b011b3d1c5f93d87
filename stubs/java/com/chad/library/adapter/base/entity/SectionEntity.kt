// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base.entity

/** A row of a sectioned list: either a header with a title or an item wrapping [t]. */
abstract class SectionEntity<T> {
    val isHeader: Boolean
    val header: String?
    val t: T?

    constructor(isHeader: Boolean, header: String) {
        this.isHeader = isHeader
        this.header = header
        this.t = null
    }

    constructor(t: T) {
        this.isHeader = false
        this.header = null
        this.t = t
    }
}
