// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry here): only the members this app calls, written from its callers.
package com.chad.library.adapter.base

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()

    fun setText(@IdRes viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }

    private fun <T : View> getView(@IdRes viewId: Int): T {
        var view = views.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
                ?: throw IllegalArgumentException("No view with id 0x${Integer.toHexString(viewId)} in this item")
            views.put(viewId, view)
        }
        @Suppress("UNCHECKED_CAST")
        return view as T
    }
}
