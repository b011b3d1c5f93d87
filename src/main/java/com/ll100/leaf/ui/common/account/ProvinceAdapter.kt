/*
 * Binds each Province to the shared account-row layout and shows only the province's name.
 */
package com.ll100.leaf.ui.common.account

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Province

/**
 * One row per province, showing its name.
 */
class ProvinceAdapter(provinces: List<Province>) : BaseQuickAdapter<Province, BaseViewHolder>(R.layout.item_account_row, provinces) {
    override fun convert(helper: BaseViewHolder, item: Province) {
        helper.setText(R.id.row_title_text, item.name)
        // A province has no detail text, so that line is hidden on every bind.
        helper.itemView.findViewById<View>(R.id.row_detail_text).visibility = View.GONE
    }
}
