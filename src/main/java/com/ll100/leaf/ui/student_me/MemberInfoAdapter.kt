/*
 * Binds each Order to an item_member_order row through BaseQuickAdapter, which calls convert with
 * the row's holder for every row it shows. convert sets every view on each call, so a recycled row
 * never keeps text or visibility from the order it showed before. The order state is turned into a
 * label by stateText before it is shown.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Order
import com.ll100.leaf.utils.DateFormats

/**
 * The account's orders, one row each: bundle name and quantity, state, order number, date and
 * remark.
 */
class MemberInfoAdapter(members: MutableList<Order>, context: Context) :
    BaseQuickAdapter<Order, BaseViewHolder>(R.layout.item_member_order, members) {

    override fun convert(holder: BaseViewHolder, member: Order) {
        with(holder.itemView) {
            val nameTextView = findViewById<TextView>(R.id.member_order_name_text)
            val stateTextView = findViewById<TextView>(R.id.member_order_state_text)
            val noTextView = findViewById<TextView>(R.id.member_order_no_text)
            val createdAtTextView = findViewById<TextView>(R.id.member_order_created_at_text)
            val remarkTextView = findViewById<TextView>(R.id.member_order_remark_text)
            val dividerView = findViewById<View>(R.id.divider_view)

            // A quantity of 1 or less shows the bundle name alone; a quantity of 3 shows the name
            // followed by "x3".
            nameTextView.text = if (member.quantity > 1) "${member.bundleName} x${member.quantity}" else member.bundleName
            stateTextView.text = stateText(member.state)
            noTextView.text = "订单号: ${member.no}"
            // A null createdAt clears the text, so the label never appears without a time.
            createdAtTextView.text = member.createdAt?.let { "下单时间: " + DateFormats.formatDate(it, DateFormats.minutePattern) } ?: ""

            val remark = member.remark
            // Null, empty and whitespace-only remarks hide the view. Both branches set visibility,
            // so a reused row shows or hides the remark by its current order only.
            if (remark.isNullOrBlank()) {
                remarkTextView.visibility = View.GONE
            } else {
                remarkTextView.visibility = View.VISIBLE
                remarkTextView.text = remark
            }

            // Hides the divider under the last row only, comparing with equals. data is never
            // empty while a row is being bound, so last() has an element to return.
            dividerView.visibility = if (data.last() == member) View.GONE else View.VISIBLE
        }
    }

    /**
     * Maps the known state codes to labels, and both spellings of cancel give the same label. Any
     * other code is shown as it is, and null becomes an empty string.
     */
    private fun stateText(state: String?): String {
        return when (state) {
            "paid" -> "已支付"
            "refunded" -> "已退款"
            "canceled", "cancelled" -> "已取消"
            else -> state ?: ""
        }
    }
}
