package com.ll100.leaf.ui.common.account

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R

/**
 * Rows of a title and an optional detail line (layout item_account_row), for the account lists
 * of grades, WeChat bindings and permissions.
 */
class AccountRowAdapter<T>(
    items: List<T>,
    private val title: (T) -> String,
    private val detail: (T) -> String?
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.item_account_row, items) {
    override fun convert(helper: BaseViewHolder, item: T) {
        helper.setText(R.id.row_title_text, title(item))
        val text = detail(item)
        helper.setText(R.id.row_detail_text, text)
        helper.itemView.findViewById<View>(R.id.row_detail_text).visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
