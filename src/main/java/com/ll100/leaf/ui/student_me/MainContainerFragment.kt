/*
 * Shows the logged-in student's account on the me tab. It refetches the account from the server on
 * show, on pull-to-refresh and after a class or notice screen returns. Each fresh account is
 * stored in the session, bound to the views and posted on EventBus for Account subscribers.
 * bindAccount is the one place that maps an Account to the views. It also rewires the class and
 * notice taps, which depend on whether the student has a primary class.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.utils.EventBusRegistrar
import com.ll100.leaf.utils.GlideUrlHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

/**
 * The student's "me" tab: the account, the class, its notices, the membership, the profile and the
 * settings. The account is fetched again when the tab shows and when the notices come back, so the
 * unread count (and the main screen's badge, through the posted Account) follows what was read.
 */
@ActivityLayout(R.layout.fragment_student_me)
class MainContainerFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * As a named companion, it is reached both as requestCode inside the class and as
     * REQUEST_CODES.requestCode.
     */
    companion object REQUEST_CODES {
        /**
         * Request code of the notice screens, and the result code they return with.
         */
        val requestCode = 103

        fun getNoticeRequestCode(): Int = requestCode
    }

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.student_me_swipe_layout)
    val accountLayout: LinearLayout by bindView(R.id.student_me_account_layout)
    val avatarImageView: ImageView by bindView(R.id.student_me_avatar)
    val nameTextView: TextView by bindView(R.id.student_me_name_text)
    val usercodeTextView: TextView by bindView(R.id.student_me_usercode_text)
    val clazzLayout: RelativeLayout by bindView(R.id.student_me_clazz_layout)
    val clazzTextView: TextView by bindView(R.id.student_me_clazz_text)
    val noticesLayout: RelativeLayout by bindView(R.id.student_me_notices_layout)
    val unreadTextView: TextView by bindView(R.id.student_me_unread_text)
    val memberLayout: RelativeLayout by bindView(R.id.student_me_member_layout)
    val memberTextView: TextView by bindView(R.id.student_me_member_text)
    val profileLayout: RelativeLayout by bindView(R.id.student_me_profile_layout)
    val settingLayout: RelativeLayout by bindView(R.id.student_me_setting_layout)

    override fun setupViews() {
        // Subscribes this fragment to Account objects posted on EventBus.
        EventBusRegistrar.register(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        accountLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<ProfileActivity>()) }
        profileLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<ProfileActivity>()) }
        settingLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<SettingActivity>()) }
        memberLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<MemberInfoActivity>()) }
        // The cached account is bound at once, so the tab is filled before the first refresh
        // returns.
        bindAccount(userBaseActivity.currentAccount())
    }

    /**
     * The account is fetched again each time the tab shows. No spinner is turned on here;
     * doFinally only turns it off.
     */
    override fun onShow() {
        onRefresh()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Any posted Account rebinds the views, so an account fetched elsewhere updates this tab too.
     */
    @Subscribe
    fun onEventMainThread(account: Account) {
        bindAccount(account)
    }

    override fun onRefresh() {
        val request = AccountRequest()
        request.prepare()
        userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ account ->
                    userBaseActivity.session.updateAccount(account)
                    // The account is saved in the session before binding, so currentAccount
                    // returns it afterwards. The post then hands it to Account subscribers.
                    bindAccount(account)
                    EventBus.getDefault().post(account)
                }, {
                    userBaseActivity.alertError(it)
                })
    }

    private fun bindAccount(account: Account) {
        nameTextView.text = account.displayName
        usercodeTextView.text = "账号: ${account.usercode}"
        // A null avatar URL leaves the image view as it is.
        account.avatarUrl?.let {
            Glide.with(this).load(GlideUrlHelper.buildGlideUrl(it)).into(avatarImageView)
        }

        val extra = account.studentExtra
        val clazz = extra?.primaryClazz
        // Without a primary class, the class row does nothing and the notice list opens with no
        // clazz extra. With a class, both screens get it.
        if (clazz == null) {
            clazzTextView.text = "未加入班级"
            clazzLayout.setOnClickListener(null)
            // Both screens start with the same request code, so returning from either one triggers
            // a refresh in onActivityResult.
            noticesLayout.setOnClickListener { startActivityForResult(userBaseActivity.intentFor<NoticesListActivity>(), requestCode) }
        } else {
            // extra cannot be null here, because clazz was read from it.
            clazzTextView.text = clazz.displayName(extra.primarySchool)
            clazzLayout.setOnClickListener { startActivityForResult(userBaseActivity.intentFor<ClazzActivity>("clazz" to clazz), requestCode) }
            noticesLayout.setOnClickListener { startActivityForResult(userBaseActivity.intentFor<NoticesListActivity>("clazz" to clazz), requestCode) }
        }

        // A missing student extra counts as zero unread, which hides the unread text.
        val unreadCount = extra?.unreadedNoticesCount ?: 0
        if (unreadCount > 0) {
            unreadTextView.visibility = View.VISIBLE
            unreadTextView.text = "$unreadCount 条未读"
        } else {
            unreadTextView.visibility = View.GONE
        }

        // Only a subscription still in force counts; an expired or trial-less account shows none.
        memberTextView.text = if (account.subscriptions.any { it.subscribed() }) "会员" else "未开通会员"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from the class or notice screens refetches the account, so notices read
        // there are reflected in the unread count.
        if (requestCode == REQUEST_CODES.requestCode) {
            onRefresh()
        }
    }
}
