/*
 * Binds each Subscription to an item_member_subscription row. convert sets the name with an
 * optional trial mark. For the expiry line it picks one of three texts from whether expiredOn is
 * set and whether subscribed() holds.
 */
package com.ll100.leaf.ui.student_me

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.utils.DateFormats

/**
 * The account's subscriptions: the ticket, a trial mark, and the day it runs out or that it has
 * run out.
 */
class SubscriptionAdapter(subscriptions: List<Subscription>) :
    BaseQuickAdapter<Subscription, BaseViewHolder>(R.layout.item_member_subscription, subscriptions) {

    override fun convert(holder: BaseViewHolder, subscription: Subscription) {
        with(holder.itemView) {
            val nameTextView = findViewById<TextView>(R.id.member_subscription_name_text)
            val expiredOnTextView = findViewById<TextView>(R.id.member_subscription_expired_on_text)
            val dividerView = findViewById<View>(R.id.divider_view)

            // A null ticketCode falls back to the generic member label. A trial adds the trial
            // mark, so code "A1" on trial shows "A1 (试用)".
            val name = subscription.ticketCode ?: "会员"
            nameTextView.text = if (subscription.isTrial) "$name (试用)" else name

            val expiredOn = subscription.expiredOn
            // The branches are checked in order. A missing date always reads as not opened,
            // whatever subscribed() would say. With a date, subscribed() picks between the "valid
            // until" and the "expired on" wording.
            expiredOnTextView.text = when {
                expiredOn == null -> "未开通"
                subscription.subscribed() -> "有效期至 " + DateFormats.formatDate(expiredOn, DateFormats.datePattern)
                else -> "已于 " + DateFormats.formatDate(expiredOn, DateFormats.datePattern) + " 过期"
            }

            // Hides the divider under the last subscription only, comparing with equals.
            dividerView.visibility = if (data.last() == subscription) View.GONE else View.VISIBLE
        }
    }
}
