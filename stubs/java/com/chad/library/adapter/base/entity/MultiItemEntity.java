// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
// Java, so that Kotlin callers can both override getItemType() and read it as `itemType`.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
