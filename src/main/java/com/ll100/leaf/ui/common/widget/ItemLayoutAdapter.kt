/*
 * Base list adapter over a fixed list that inflates one row layout and leaves filling each row to
 * the subclass's bindView. getView reuses the recycled row when one is given and inflates a new
 * one otherwise. In both cases bindView runs for the item at that position.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class ItemLayoutAdapter<T>(private var dataList: List<T>) : BaseAdapter() {

    /**
     * Starts at 0, so a subclass must call setLayoutId before the first row is inflated.
     */
    private var layoutId: Int = 0

    fun createView(parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the adapter view adds the returned row itself.
        val view = inflater.inflate(layoutId, parent, false)
        return view
    }

    protected fun setLayoutId(id: Int) {
        layoutId = id
    }

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): T {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val view = convertView ?: createView(parent)
        // Recycled rows still hold the previous item's values, so bindView must set every field it
        // uses.
        bindView(view.context, view, item)
        return view
    }

    abstract fun bindView(context: Context, view: View, item: T)
}
