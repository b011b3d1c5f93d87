/*
 * Reserves the normal divider offset below every item except the last, which gets an empty rect.
 * With no adapter the count is 0, so a view at NO_POSITION (-1) also gets no offset.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

class DividerSkipLastItemDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val totalItemCount = parent.adapter?.itemCount ?: 0
        if (position == totalItemCount - 1) { // Skip the last item
            outRect.setEmpty()
        } else {
            super.getItemOffsets(outRect, view, parent, state)
        }
    }
}
