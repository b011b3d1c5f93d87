package com.ll100.leaf.ui.common.account

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.Settings
import com.ll100.leaf.common.dialog.SubscribeDialog
import com.ll100.leaf.model.Account

/**
 * The notice its screen shows over a paid feature while the account has no membership in force for
 * the feature's ticket: it says whether the membership ran out or was never taken, and its button
 * opens SubscribeDialog. The screen decides when to show it (account.subscribed(ticketCode)).
 */
class VipWarningView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val warningText: TextView
    private val subscribeButton: Button

    constructor(context: Context) : this(context, null)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.color.callout_background_color)
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        LayoutInflater.from(context).inflate(R.layout.view_vip_warning, this, true)
        warningText = findViewById(R.id.vip_warning_text)
        subscribeButton = findViewById(R.id.vip_warning_button)
    }

    fun setup(account: Account, settings: Settings, ticketCode: String?, activity: BaseActivity) {
        val expired = account.subscriptions.any { it.ticketCode == ticketCode && !it.subscribed() }
        warningText.text = if (expired) "您的会员已过期, 续费后可继续使用该功能" else "该功能需开通会员后使用"
        subscribeButton.text = if (expired) "续费会员" else "开通会员"
        subscribeButton.setOnClickListener {
            SubscribeDialog(activity, settings, account, ticketCode).show()
        }
    }
}
