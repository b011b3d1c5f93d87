/*
 * Shows the teacher's account, the classes taught and the unread-notice count. Each refresh
 * fetches the account, stores it in the session, binds it and posts it on EventBus. Only then does
 * it fetch the teacherships and list one row per class. A refresh runs on every show of the tab
 * and on a pull. Account events posted anywhere also rebind the header, so the header and the
 * badge stay in step.
 */
package com.ll100.leaf.ui.teacher_me

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.ui.teacher_taught.ClazzSwitchAdapter
import com.ll100.leaf.utils.EventBusRegistrar
import com.ll100.leaf.utils.GlideUrlHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

/**
 * The teacher's "我的" tab: the account, the classes taught (each opens ClazzActivity), the
 * notices with their unread count, the profile and the settings. The account and classes are
 * fetched again whenever the tab shows (also on coming back from a class or the notices), and the
 * account is posted, so the main screen's badge follows what was read.
 */
@ActivityLayout(R.layout.fragment_teacher_me)
class MainContainerFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.teacher_me_swipe_layout)
  val accountLayout: LinearLayout by bindView(R.id.teacher_me_account_layout)
  val avatarImageView: ImageView by bindView(R.id.teacher_me_avatar)
  val nameTextView: TextView by bindView(R.id.teacher_me_name_text)
  val usercodeTextView: TextView by bindView(R.id.teacher_me_usercode_text)
  val clazzRecyclerView: RecyclerView by bindView(R.id.teacher_me_clazz_list)
  val clazzEmptyTextView: TextView by bindView(R.id.teacher_me_clazz_empty_text)
  val noticesLayout: RelativeLayout by bindView(R.id.teacher_me_notices_layout)
  val unreadTextView: TextView by bindView(R.id.teacher_me_unread_text)
  val profileLayout: RelativeLayout by bindView(R.id.teacher_me_profile_layout)
  val settingLayout: RelativeLayout by bindView(R.id.teacher_me_setting_layout)

  override fun setupViews() {
    // Registering here pairs with the unregister in onDestroyView, matching the view's lifetime.
    EventBusRegistrar.register(this)
    swipeRefreshLayout.setOnRefreshListener(this)
    clazzRecyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
    accountLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<ProfileActivity>()) }
    profileLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<ProfileActivity>()) }
    settingLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<SettingActivity>()) }
    noticesLayout.setOnClickListener { startActivity(userBaseActivity.intentFor<NoticesListActivity>()) }
    // The cached session account is bound right away, so the header is filled before the network
    // answers.
    bindAccount(userBaseActivity.currentAccount())
  }

  override fun onShow() {
    // The refresh on show does not turn the spinner on, so the fetch runs without the pull
    // indicator.
    onRefresh()
  }

  override fun onDestroyView() {
    EventBus.getDefault().unregister(this)
    super.onDestroyView()
  }

  @Subscribe
  fun onEventMainThread(account: Account) {
    bindAccount(account)
  }

  /**
   * The two requests are chained, so the classes are fetched only after the account succeeds; an
   * account failure alerts and skips the classes.
   */
  override fun onRefresh() {
    val accountRequest = AccountRequest()
    accountRequest.prepare()
    userBaseActivity.executeRequest(accountRequest)
      .observeOn(AndroidSchedulers.mainThread())
      .flatMap { account ->
        userBaseActivity.session.updateAccount(account)
        bindAccount(account)
        EventBus.getDefault().post(account)
        userBaseActivity.executeRequest(MyTeachershipInfosRequest().apply { initRequest() })
      }
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({
        bindClazzes(it)
      }, {
        userBaseActivity.alertError(it)
      })
  }

  private fun bindAccount(account: Account) {
    nameTextView.text = account.displayName
    usercodeTextView.text = "账号: ${account.usercode}"
    // Without an avatar URL, the image view keeps whatever it showed before.
    account.avatarUrl?.let {
      Glide.with(this).load(GlideUrlHelper.buildGlideUrl(it)).into(avatarImageView)
    }

    // With no teacher data the count is 0, and the label is hidden rather than showing "0 条未读".
    val unreadCount = account.teacherExtra?.unreadedNoticesCount ?: 0
    if (unreadCount > 0) {
      unreadTextView.visibility = View.VISIBLE
      unreadTextView.text = "$unreadCount 条未读"
    } else {
      unreadTextView.visibility = View.GONE
    }
  }

  /**
   * One row per class: a teacher of two subjects in a class sees that class once.
   */
  private fun bindClazzes(teachershipInfos: List<TeachershipInfo>) {
    // distinctBy keeps the first teachership of each class; for example, class 5 with math and
    // English yields one row, carrying the math teachership.
    val clazzInfos = teachershipInfos.distinctBy { it.clazz.id }
    clazzEmptyTextView.visibility = if (clazzInfos.isEmpty()) View.VISIBLE else View.GONE
    val primarySchool = userBaseActivity.currentAccount().teacherExtra?.primarySchool
    val adapter = ClazzSwitchAdapter(clazzInfos, 0, primarySchool)
    adapter.setOnItemClickListener { _, _, position ->
      startActivity(userBaseActivity.intentFor<ClazzActivity>("clazz" to clazzInfos[position].clazz))
    }
    clazzRecyclerView.adapter = adapter
  }
}
