// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base.listener

import androidx.recyclerview.widget.RecyclerView

interface OnItemDragListener {
    fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int)
    fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int)
    fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int)
}
