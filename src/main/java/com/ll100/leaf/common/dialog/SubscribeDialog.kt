package com.ll100.leaf.common.dialog

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.Settings
import com.ll100.leaf.model.Account

/**
 * Shown instead of a paid feature (or homework, [isHomework]) when the account has no membership in
 * force for its ticket. It grants nothing: it says how the membership is taken. An account that may
 * buy one itself (allowPersonalPurchase) is sent to its membership page; any other is told to ask
 * its school. [settings] is the app's settings of the calling screen.
 */
class SubscribeDialog(
    val activity: BaseActivity,
    val settings: Settings,
    val account: Account,
    val ticketCode: String?,
    val isHomework: Boolean = false
) : AlertDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        val expired = account.subscriptions.any { it.ticketCode == ticketCode && !it.subscribed() }
        val subject = if (isHomework) "完成该作业" else "使用该功能"
        val state = if (expired) "您的会员已过期, " else ""
        setTitle(if (expired) "会员已过期" else "开通会员")
        if (account.allowPersonalPurchase() == true) {
            setMessage("${state}${subject}需要开通会员。可由家长在家长端为您开通, 开通后即可使用。")
            setButton(BUTTON_POSITIVE, "我的会员") { _, _ ->
                // By name: the membership page is a screen of the student packages.
                activity.startActivity(Intent().setClassName(activity, MEMBER_INFO_ACTIVITY))
            }
        } else {
            setMessage("${state}${subject}需要开通会员, 请联系学校老师开通。")
        }
        setButton(BUTTON_NEGATIVE, "知道了") { _, _ -> dismiss() }
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val MEMBER_INFO_ACTIVITY = "com.ll100.leaf.ui.student_me.MemberInfoActivity"
    }
}
