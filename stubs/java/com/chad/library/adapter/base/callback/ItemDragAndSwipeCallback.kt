// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base.callback

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseQuickAdapter

/** Drag (not swipe) callback for an ItemTouchHelper that moves rows of [adapter]. */
class ItemDragAndSwipeCallback(private val adapter: BaseItemDraggableAdapter<*, *>?) : ItemTouchHelper.Callback() {

    private var dragged: RecyclerView.ViewHolder? = null

    // The adapter starts drags itself on long press.
    override fun isLongPressDragEnabled() = false

    /**
     * Swiping is always off here, unlike the library, which asks the adapter.
     */
    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (adapter == null || BaseQuickAdapter.isSpecialViewType(viewHolder.itemViewType)) return makeMovementFlags(0, 0)
        val lm = recyclerView.layoutManager
        // Linear lists drag only up and down here; the library's default drag flags allow all four
        // directions for any layout manager.
        val drag = if (lm is GridLayoutManager || lm is StaggeredGridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(drag, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (adapter == null || source.itemViewType != target.itemViewType) return false
        adapter.onItemDragMoving(source, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragged = viewHolder
            adapter?.onItemDragStart(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (dragged === viewHolder) {
            dragged = null
            adapter?.onItemDragEnd(viewHolder)
        }
    }
}
