/*
 * Binds each stat row by comparing it with the row before it in the adapter's data. A group title
 * shows only where the group or source differs from the previous row. The divider is hidden under
 * the last row. When selectedIds is given, each row shows a checked or unchecked icon read from
 * that list. Tapping any row calls onClickItem.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R

/**
 * Rows of errorbag stats under their group titles (the title shows above the first row of each
 * group). With selectedIds the rows show check icons for choosing questions; without, they are
 * plain entries.
 */
class ErrorbagStatAdapter(
    items: List<ErrorbagStatItem>,
    private val selectedIds: List<Long>?,
    val onClickItem: (ErrorbagStatItem) -> Unit
) : BaseQuickAdapter<ErrorbagStatItem, BaseViewHolder>(R.layout.item_errorbag_stat, items) {

    override fun convert(holder: BaseViewHolder, item: ErrorbagStatItem) {
        with(holder.itemView) {
            val groupTextView = findViewById<TextView>(R.id.errorbag_stat_item_group)
            val nameTextView = findViewById<TextView>(R.id.errorbag_stat_item_name)
            val countTextView = findViewById<TextView>(R.id.errorbag_stat_item_count)
            val checkIconView = findViewById<ImageView>(R.id.select_icon_image)
            val dividerView = findViewById<View>(R.id.divider_view)

            // ErrorbagStatItem does not override equals, so indexOf matches by reference and each
            // row finds its own position. It scans the data on every bind.
            val index = data.indexOf(item)
            val previous = if (index > 0) data[index - 1] else null
            // Comparing source as well means a unit group and a category group with the same name
            // each get their own title in the combined list.
            if (previous == null || previous.group != item.group || previous.source != item.source) {
                groupTextView.visibility = View.VISIBLE
                groupTextView.text = item.group
            } else {
                groupTextView.visibility = View.GONE
            }

            nameTextView.text = item.title
            countTextView.text = "${item.count} 题"

            if (selectedIds == null) {
                checkIconView.visibility = View.GONE
            } else {
                checkIconView.visibility = View.VISIBLE
                // selectedIds is read at bind time, so a tick made elsewhere appears once the
                // adapter is notified.
                checkIconView.setImageResource(if (selectedIds.contains(item.id)) R.drawable.select_check else R.drawable.select_uncheck)
            }

            dividerView.visibility = if (index == data.size - 1) View.GONE else View.VISIBLE
            setOnClickListener { onClickItem(item) }
        }
    }
}
