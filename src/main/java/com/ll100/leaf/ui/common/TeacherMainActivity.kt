/*
 * Runs the teacher's main screen: five fixed tab pages in a pager driven by a bottom navigation
 * bar. onNavigationItemSelected maps menu item ids to page positions, and that mapping must agree
 * with the order in the adapter's getItem. EventBus events refresh the notice badge on the "me"
 * tab and the cart badge, whose count is recomputed from question ids held in the session.
 */
package com.ll100.leaf.ui.common

import com.ll100.common.layout.ActivityLayout
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Account
import com.ll100.leaf.startup.PrivacyChecker
import com.ll100.leaf.ui.common.account.AccountAware
import com.ll100.leaf.ui.common.other.defaults.UpdateDefaults
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.teacher_cart.QuestionRemovedEvent
import com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
import com.ll100.leaf.ui.teacher_errorbag.ErrorbagTabFragment
import com.ll100.leaf.ui.teacher_me.MainContainerFragment
import com.ll100.leaf.ui.teacher_taught.TeacherTaughtFragment
import com.ll100.leaf.ui.teacher_workout.MainContainerFragment2
import com.ll100.leaf.utils.EventBusRegistrar
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@ActivityLayout(R.layout.activity_main)
class TeacherMainActivity: BaseActivity3(), AccountAware, BottomNavigationView.OnNavigationItemSelectedListener {
  lateinit var privacyChecker: PrivacyChecker

  val viewPager by bindView<MainViewPager>(R.id.main_tab_content)
  val bottomNavigationView by bindView<BottomNavigationView>(R.id.main_tab)

  /**
   * Builds a new fragment for each position requested. Any position past 3 yields the "me"
   * container, so positions 0 to 4 cover the five tabs.
   */
  inner class TeacherPagerAdapter(fm: FragmentManager, private var pageCount: Int) : FragmentPagerAdapter(fm) {
    override fun getCount(): Int = pageCount

    override fun getItem(position: Int): Fragment {
      return when (position) {
        0 -> MainContainerFragment2()
        1 -> TeacherTaughtFragment()
        2 -> ErrorbagTabFragment()
        3 -> TeacherCartFragment()
        else -> MainContainerFragment()
      }
    }

  }

  companion object {
    /**
     * Used as both the page count and the offscreen page limit, so all five pages stay alive.
     */
    private val PAGE_COUNT = 5
  }

  /**
   * Counts question ids across every entry of the session's cart map, so entries holding 2 and 1
   * ids give 3. A null map counts as 0 and removes the badge.
   */
  private fun updateCartBadge() {
    val quantities = session.cartQuestionIds.get()
    var selectedQuestionIds = ArrayList<Any>()
    quantities?.forEach { selectedQuestionIds.addAll(it.value) }
    val item = selectedQuestionIds.size
    if (item > 0) {
      bottomNavigationView.getOrCreateBadge(R.id.teacher_cart).let { badge ->
        badge.number = item
        badge.badgeTextColor = ContextCompat.getColor(this, R.color.text_light_color)
        badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
      }
    } else {
      bottomNavigationView.removeBadge(R.id.teacher_cart)
    }
  }

  @Suppress("DEPRECATION")
  override fun loadData(savedInstanceState: Bundle?) {
    EventBusRegistrar.register(this)
    appSettings.setMainActivityLaunched(true)

    privacyChecker = PrivacyChecker(this)

    bottomNavigationView.inflateMenu(R.menu.teacher_main_menu)
    viewPager.adapter = TeacherPagerAdapter(supportFragmentManager, PAGE_COUNT)
    viewPager.offscreenPageLimit = PAGE_COUNT
    viewPager.currentItem = 1
    bottomNavigationView.selectedItemId = R.id.teacher_study
    bottomNavigationView.setOnNavigationItemSelectedListener(this)

    // Both badges are set once at start, because the events only report later changes.
    onEventMainThread(currentAccount())
    updateCartBadge()

    // After one second, notifies account-loaded with a freshly read account rather than one read
    // earlier.
    Handler().postDelayed(object : Runnable {
      override fun run() {
        notifyAccountLoaded(this@TeacherMainActivity, currentAccount())
      }
    }, 1000)

    NoticeDialog.showUnreadNotices(this)

    // Define set of 2 states : not selected & selected
    val states = arrayOf(
      intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)
    )

    // Define 2 colors for checked and unchecked
    val colors = intArrayOf(
      ContextCompat.getColor(this, R.color.text_secondary_color), ContextCompat.getColor(this, R.color.teacher_theme)
    )

    // Build color list
    val myList = ColorStateList(states, colors)

    // Set list to menu
    bottomNavigationView.itemIconTintList = myList
    bottomNavigationView.itemTextColor = myList

  }

  override fun onAccountBound(activity: BaseActivity3) {
    super<AccountAware>.onAccountBound(activity)
  }

  override fun onBackPressed() {
    this.handleBackPressed()
  }

  override fun onDestroy() {
    // Undoes the EventBus registration and the launched flag set in loadData.
    EventBus.getDefault().unregister(this)
    appSettings.setMainActivityLaunched(false)
    super.onDestroy()
  }

  /**
   * loadData also calls this directly. teacherExtra must be non-null or the !! throws, and the
   * badge is a colored dot with no number set.
   */
  @Subscribe
  fun onEventMainThread(account: Account) {
    val hasUnreadNotice = account.teacherExtra!!.unreadedNoticesCount > 0
    if (hasUnreadNotice) {
      bottomNavigationView.getOrCreateBadge(R.id.teacher_me).let { badge ->
        badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
      }
    } else {
      bottomNavigationView.removeBadge(R.id.teacher_me)
    }
  }

  /**
   * An unknown item id leaves the page unchanged but still returns true, so the bar marks it
   * selected.
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.teacher_homework) {
      viewPager.currentItem = 0
    } else if (item.itemId == R.id.teacher_study) {
      viewPager.currentItem = 1
    } else if (item.itemId == R.id.teacher_errorbag) {
      viewPager.currentItem = 2
    } else if (item.itemId == R.id.teacher_cart) {
      viewPager.currentItem = 3
    } else if (item.itemId == R.id.teacher_me) {
      viewPager.currentItem = 4
    }

    return true
  }

  /**
   * The update check and privacy prompt run before super.onResume. privacyChecker must already be
   * set by loadData.
   */
  override fun onResume() {
    if (appSettings.needsUpdate()) {
      UpdateDefaults.update(this)
    }
    privacyChecker.showPrivacyIfNeeded()

    super.onResume()
  }

  @Subscribe
  fun onEventMainThread(cartQuestionSelectChanged: QuestionRemovedEvent) {
    updateCartBadge()
  }
}
