/*
 * Runs the student's main screen: a pager of tab fragments driven by a bottom navigation bar. The
 * tabs depend on a workathon flag in the app properties and on the account's membership. loadData
 * fills a map from menu item id to fragment, inflates the matching one of four menus, and links
 * pager positions to items through the map's key order. EventBus events set a notice badge on the
 * "me" tab, jump to the error-bag tab, and feed homework-count events through an Rx subject into
 * the homework badge. The registration and launched flag set in loadData are undone in onDestroy.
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
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.WorkathonPaginationRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Workathoner
import com.ll100.leaf.model.WorkathonerInfoCountEvent
import com.ll100.leaf.startup.PrivacyChecker
import com.ll100.leaf.ui.common.account.AccountAware
import com.ll100.leaf.ui.common.account.WechatBindDialog
import com.ll100.leaf.ui.common.other.defaults.UpdateDefaults
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.student_errorbag.ErrorbagFragment
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_taught.StudentTaughtFragment
import com.ll100.leaf.ui.student_workout.ErrorbagTabRequestedEvent
import com.ll100.leaf.ui.student_workout.HomeworkFragment
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@ActivityLayout(R.layout.activity_main)
class StudentMainActivity: BaseActivity3(), AccountAware, BottomNavigationView.OnNavigationItemSelectedListener {
  /**
   * onResume reads this, so loadData must assign it before the first resume or the lateinit access
   * throws.
   */
  lateinit var privacyChecker: PrivacyChecker

  val viewPager by bindView<MainViewPager>(R.id.main_tab_content)
  val bottomNavigationView by bindView<BottomNavigationView>(R.id.main_tab)

  /**
   * As a PublishSubject it hands subscribers only events emitted after they subscribe, and nothing
   * subscribes when workathon is disabled.
   */
  private var accountEvents: PublishSubject<WorkathonerInfoCountEvent> = PublishSubject.create()
  /**
   * A HashMap does not keep insertion order, but its keys and values iterate in the same order, so
   * a page's index can be found with keys.indexOf(itemId).
   */
  private val fragments = HashMap<Int, Fragment>()

  /**
   * Positions follow the given list, which must come from fragments.values so they line up with
   * fragments.keys.
   */
  inner class StudentPagerAdapter(fm: FragmentManager, private val mainFragments: List<Fragment>) : FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
      return mainFragments.size
    }

    override fun getItem(position: Int): Fragment {
      return mainFragments[position]
    }
  }

  /**
   * A count of zero or below removes the badge instead of showing a number.
   */
  private fun updateHomeworkBadge(count: Int) {
    if (count > 0) {
      bottomNavigationView.getOrCreateBadge(R.id.student_homework).let<BadgeDrawable, Unit> { badge ->
        badge.number = count
        badge.badgeTextColor = ContextCompat.getColor(this, R.color.text_light_color)
        badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
      }
    } else {
      bottomNavigationView.removeBadge(R.id.student_homework)
    }
  }

  // Keeps the homework badge in sync with count events, loading the counts from the server when an event asks for it
  fun observeHomeworkCount() {
    // Consecutive events with the same "primaryKey-secondaryKey" string are dropped; for keys a-1,
    // a-1, a-2 only the first and third pass.
    accountEvents.distinctUntilChanged { "${it.primaryKey()}-${it.secondaryKey()}" }
      .flatMap(Function<WorkathonerInfoCountEvent, ObservableSource<out Int>> {
        // Sums the unrevised and unfinished homework paper counts of the result, so 2 + 3 gives a
        // badge of 5. A failed request becomes an empty stream, which keeps the subscription alive
        // and leaves the badge at its last value.
        if (it.shouldFetch()) {
          executeRequest(WorkathonPaginationRequest().apply {
            configureRequest()
            setLimit(1)
          }).map(Function<Workathoner, Int> { it.unrevisedHomeworkPapersCount() + it.unfinishedHomeworkPapersCount() })
            .onErrorResumeNext(Observable.empty<Int>())
        } else {
          Observable.just(it.count())
        }
      })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<Int> {
        updateHomeworkBadge(it)
      }, Consumer<Throwable> { })
  }

  /**
   * Builds the screen: the map must be filled and the menu inflated before the adapter and the
   * starting selection are set.
   */
  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    EventBusRegistrar.register(this)
    appSettings.setMainActivityLaunched(true)

    val account = currentAccount()

    privacyChecker = PrivacyChecker(this)

    // Workathon tabs appear only when the property is exactly "true"; a missing property counts as
    // disabled.
    val enabledWorkathon = appSettings.loadProperties().getProperty("STUDENT_WORKATHON_ENABLE") == "true"

    val hideErrorbag = shouldHideErrorbag(account)

    // With workathon enabled a homework tab is added, and when the error bag is hidden its tab is
    // left out. Each branch inflates the menu whose items match the keys it stored.
    if (enabledWorkathon) {
      fragments[R.id.student_homework] = HomeworkFragment()
      fragments[R.id.student_study] = StudentTaughtFragment()
      if (!hideErrorbag) {
        fragments[R.id.student_errorbag] = ErrorbagFragment()
        fragments[R.id.student_me] = MainContainerFragment()
        bottomNavigationView.inflateMenu(R.menu.student_main_menu)
      } else {
        fragments[R.id.student_me] = MainContainerFragment()
        bottomNavigationView.inflateMenu(R.menu.student_main_menu_without_errorbag)
      }
    } else {
      fragments[R.id.student_study] = StudentTaughtFragment()
      if (!hideErrorbag) {
        fragments[R.id.student_errorbag] = ErrorbagFragment()
        fragments[R.id.student_me] = MainContainerFragment()
        bottomNavigationView.inflateMenu(R.menu.student_main_menu_without_workathon)
      } else {
        fragments[R.id.student_me] = MainContainerFragment()
        bottomNavigationView.inflateMenu(R.menu.student_main_menu_without_errorbag_and_workathon)
      }
    }

    // 设置底部导航的点击事件
    bottomNavigationView.setOnNavigationItemSelectedListener(this)

    // 初始化fragment
    val fragmentList = fragments.values.toList()
    viewPager.adapter = StudentPagerAdapter(supportFragmentManager, fragmentList)
    // Keeps every page alive offscreen.
    viewPager.offscreenPageLimit = fragmentList.size
    // The index comes from the map's key order, not from a fixed number.
    viewPager.currentItem = fragments.keys.indexOf(R.id.student_study)
    bottomNavigationView.selectedItemId = R.id.student_study

    // invoke after all views initialized
    onEventMainThread(account)

    NoticeDialog.showUnreadNotices(this)
    WechatBindDialog.checkWechatBinding(this, session)


    Handler().postDelayed(object : Runnable {
      override fun run() {
        notifyAccountLoaded(this@StudentMainActivity, currentAccount())
      }
    }, 1000)

    // The homework badge exists only in the workathon menus.
    if (enabledWorkathon) {
      observeHomeworkCount()
    }

    // Define set of 2 states : not selected & selected
    val states = arrayOf(
      intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)
    )
    // Define 2 colors for checked and unchecked
    val colors = intArrayOf(
      ContextCompat.getColor(this, R.color.text_secondary_color), ContextCompat.getColor(this, R.color.student_theme)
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
    EventBus.getDefault().unregister(this)
    appSettings.setMainActivityLaunched(false)
    super.onDestroy()
  }

  /**
   * loadData also calls this directly. studentExtra must be non-null or the !! throws, and the
   * badge gets no number.
   */
  @Subscribe
  fun onEventMainThread(account: Account) {
    val hasUnreadNotice = account.studentExtra!!.unreadedNoticesCount > 0
    if (hasUnreadNotice) {
      bottomNavigationView.getOrCreateBadge(R.id.student_me).let { badge ->
        badge.backgroundColor = ContextCompat.getColor(this, R.color.color_danger)
      }
    } else {
      bottomNavigationView.removeBadge(R.id.student_me)
    }
  }

  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    // Returning true lets the bar mark the item as selected.
    viewPager.currentItem = fragments.keys.indexOf(item.itemId)
    return true
  }

  override fun onResume() {
    if (appSettings.needsUpdate()) {
      UpdateDefaults.update(this)
    }
    privacyChecker.showPrivacyIfNeeded()

    super.onResume()
  }

  /**
   * Hides the error bag only when personal purchase is not allowed (false or null) and membership
   * has expired. An expired member who is allowed to purchase keeps the tab.
   */
  fun shouldHideErrorbag(account: Account): Boolean {
    if (account.allowPersonalPurchase() == true) {
      return false
    }
    if (!account.isMemberExpired) {
      return false
    }
    return true
  }

  @Subscribe
  fun onEventMainThread(event: WorkathonerInfoCountEvent) {
    accountEvents.onNext(event)
  }

  @Subscribe
  fun onEventMainThread(event: ErrorbagTabRequestedEvent) {
    viewPager.currentItem = 2
    bottomNavigationView.selectedItemId = R.id.student_errorbag
  }
}
