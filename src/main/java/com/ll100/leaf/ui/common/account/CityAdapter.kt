/*
 * Binds each City to the shared account-row layout and shows only the city's name.
 */
package com.ll100.leaf.ui.common.account

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.City

/**
 * One row per city of a province, showing its name.
 */
class CityAdapter(cities: List<City>) : BaseQuickAdapter<City, BaseViewHolder>(R.layout.item_account_row, cities) {
    override fun convert(helper: BaseViewHolder, item: City) {
        helper.setText(R.id.row_title_text, item.name)
        // A city has no detail text, so that line is hidden on every bind.
        helper.itemView.findViewById<View>(R.id.row_detail_text).visibility = View.GONE
    }
}
