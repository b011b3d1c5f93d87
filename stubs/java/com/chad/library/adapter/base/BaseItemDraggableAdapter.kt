// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemDragListener
import java.util.Collections

/** A [BaseQuickAdapter] whose rows can be dragged to new places after a long press. */
abstract class BaseItemDraggableAdapter<T, K : BaseViewHolder>(
    @LayoutRes layoutResId: Int,
    data: List<T>?
) : BaseQuickAdapter<T, K>(layoutResId, data) {

    private var itemTouchHelper: ItemTouchHelper? = null
    private var onItemDragListener: OnItemDragListener? = null

    /** Long-pressing a row starts a drag in [itemTouchHelper], which uses an ItemDragAndSwipeCallback. */
    fun enableDragItem(itemTouchHelper: ItemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper
    }

    fun setOnItemDragListener(listener: OnItemDragListener?) {
        onItemDragListener = listener
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        super.onBindViewHolder(holder, position)
        val helper = itemTouchHelper ?: return
        if (isSpecialViewType(holder.itemViewType)) return
        holder.itemView.setOnLongClickListener {
            helper.startDrag(holder)
            true
        }
    }

    internal fun onItemDragStart(viewHolder: RecyclerView.ViewHolder) {
        onItemDragListener?.onItemDragStart(viewHolder, viewHolder.bindingAdapterPosition)
    }

    /** Moves the dragged item in the list to the target's place. */
    internal fun onItemDragMoving(source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
        val from = source.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        val list = data
        if (from in list.indices && to in list.indices && from != to) {
            if (from < to) {
                for (i in from until to) Collections.swap(list, i, i + 1)
            } else {
                for (i in from downTo to + 1) Collections.swap(list, i, i - 1)
            }
            notifyItemMoved(from, to)
        }
        onItemDragListener?.onItemDragMoving(source, from, target, to)
    }

    internal fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder) {
        onItemDragListener?.onItemDragEnd(viewHolder, viewHolder.bindingAdapterPosition)
    }
}
