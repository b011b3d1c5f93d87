// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base.loadmore

import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseViewHolder

/** The last row of a paged list: its layout holds a loading, a failed and an end view. */
abstract class LoadMoreView {
    internal var status = STATUS_DEFAULT
    internal var loadEndGone = false

    @LayoutRes
    abstract fun getLayoutId(): Int

    @IdRes
    abstract fun getLoadingViewId(): Int

    @IdRes
    abstract fun getLoadFailViewId(): Int

    @IdRes
    abstract fun getLoadEndViewId(): Int

    /** Shows the one view that fits the current status. */
    internal fun convert(holder: BaseViewHolder) {
        show(holder, getLoadingViewId(), status == STATUS_LOADING)
        show(holder, getLoadFailViewId(), status == STATUS_FAIL)
        show(holder, getLoadEndViewId(), status == STATUS_END)
    }

    private fun show(holder: BaseViewHolder, id: Int, visible: Boolean) {
        holder.itemView.findViewById<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    internal companion object {
        const val STATUS_DEFAULT = 1
        const val STATUS_LOADING = 2
        const val STATUS_FAIL = 3
        const val STATUS_END = 4
    }
}
