/*
 * Builds the teacher's question cart page for one teachership, showing two tab fragments and a
 * floating counter of questions selected for that subject. On the first onShow, it loads the
 * teachership from the account or a request, then builds the pager and the badge and wires the
 * buttons. Picking another subject through CartSelectSubjectActivity rebuilds the pager and the
 * badge. QuestionRemovedEvent recounts the badge.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionCounterButton
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@com.ll100.common.layout.ActivityLayout(R.layout.fragment_teacher_cart)
class TeacherCartFragment : BaseFragment() {
  val tabLayout: TabLayout by bindView(R.id.teacher_cart_tab_layout)
  val viewPager: ViewPager by bindView(R.id.teacher_cart_viewpager)
  val toolbarMenu: TextView by bindView(R.id.toolbar_menu)
  val toolbarTitle: TextView by bindView(R.id.toolbar_title)
  val toolbarMenuBadge: View by bindView(R.id.menu_badge)
  val actionButton: FloatingDraggableActionCounterButton by bindView(R.id.teacher_cart_publish_float)

  /**
   * Builds both tab fragments once, from the teachership current at construction, so a new
   * teachership needs a new adapter from setupViewPager.
   */
  inner class TeacherCartPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val tabTitles = listOf("我的课件", "学校课件")
    // Distinct item ids per adapter so tab fragments from an earlier teachership are not reused.
    private val generation = ++pagerGeneration
    private val tabFragments = listOf("my", "school").map {
      TeacherCartTabFragment.newInstance(it, teachership)
    }

    override fun getItem(position: Int): Fragment {
      return tabFragments[position]
    }

    override fun getCount(): Int {
      return tabFragments.size
    }

    // With generation 3 and two tabs the ids are 6 and 7, and the next adapter uses 8 and 9.
    override fun getItemId(position: Int): Long {
      return generation * tabFragments.size + position
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return tabTitles[position]
    }
  }

  companion object {
    /**
     * Request code for CartSelectSubjectActivity, matched in onActivityResult.
     */
    private val TEACHERSHIP_REQUEST_CODE = 102

    val teachershipRequestCode: Int
      get() = TEACHERSHIP_REQUEST_CODE
  }

  lateinit var pagerAdapter: TeacherCartPagerAdapter
  /**
   * Must be set before setupViewPager or refreshCartBadge run, because the adapter and the badge
   * read it.
   */
  lateinit var teachership: Teachership

  /**
   * Keeps the teachership load to one run, whether it succeeds or fails.
   */
  private var loadStarted: Boolean = false

  private var pagerGeneration: Long = 0L

  private fun setupViewPager() {
    pagerAdapter = TeacherCartPagerAdapter(childFragmentManager)
    viewPager.adapter = pagerAdapter
    tabLayout.setupWithViewPager(viewPager)
  }

  /**
   * Counts the selections for this subject and for all subjects. For example, {1: [a, b], 2: [c]}
   * with subject 1 shows 2 in the theme tint, and because the total of 3 is greater than 2 the
   * toolbar badge appears.
   */
  private fun refreshCartBadge() {
    @Suppress("UNCHECKED_CAST")
    val questionSelectedIds = userBaseActivity.session.cartQuestionIds.get() ?: hashMapOf()
    val questionIdsInAllSubject = arrayListOf<Long>()
    questionSelectedIds.forEach {
      questionIdsInAllSubject.addAll(it.value)
    }
    val questionIds = questionSelectedIds[teachership.subjectId] ?: arrayListOf<Long>()

    actionButton.setCount(questionIds.size)

    if (questionIds.isNotEmpty()) {
      actionButton.setBackgroundTintList(ContextCompat.getColorStateList(userBaseActivity, R.color.teacher_theme))
    } else {
      actionButton.setBackgroundTintList(ContextCompat.getColorStateList(userBaseActivity, R.color.text_secondary_color))
    }

    if (questionIdsInAllSubject.size > questionIds.size) {
      toolbarMenuBadge.visibility = View.VISIBLE
    } else {
      toolbarMenuBadge.visibility = View.GONE
    }
  }

  /**
   * Closes the progress dialog opened by onShow on both outcomes. A null teachership shows an
   * alert and stops, so no pager, badge or click listeners are set up.
   */
  private fun loadTeachership() {
    observeTeachership().observeOn(AndroidSchedulers.mainThread()).subscribe(
      {
        userBaseActivity.dismissCurrentDialog()
        if (it == null) {
          userBaseActivity.alertDialog("您尚未加入班级")
          return@subscribe
        }

        teachership = it
        toolbarMenu.text = teachership.subjectName

        setupViewPager()
        refreshCartBadge()

        // The listener reads the teachership property when it is clicked, so after a subject
        // change it passes the new one.
        actionButton.setOnClickListener {
          startActivityForResult(
            userBaseActivity.intentFor<CartQuestionListActivity>("teachership" to teachership),
            CartQuestionListActivity.requestCode
          )
        }

        toolbarMenu.setOnClickListener {
          startActivityForResult(
            userBaseActivity.intentFor<CartSelectSubjectActivity>("teachership" to teachership),
            teachershipRequestCode
          )
        }
      },
      {
        userBaseActivity.apply {
          dismissCurrentDialog()
          alertError(it)
        }
      }
    )
  }

  /**
   * Prefers the account's primary teachership; otherwise it requests the teachership list and
   * takes the first entry, which is null when the list is empty.
   */
  fun observeTeachership(): Observable<Teachership?> {
    val primaryTeachership = userBaseActivity.currentAccount().teacherExtra?.primaryTeachership
    return if (primaryTeachership != null)
      Observable.just(primaryTeachership)
    else
      userBaseActivity.executeRequest(MyTeachershipInfosRequest().apply { initRequest() }).map(FirstTeachershipSelector.instance)
  }

  /**
   * Acts only on an OK result for the subject picker, and rebuilds only when the picked
   * teachership differs from the current one.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == TEACHERSHIP_REQUEST_CODE) {
        val teachershipInfo = data?.getSerializableExtra("teachership") as TeachershipInfo
        if (teachershipInfo.teachership != teachership) {
          teachership = teachershipInfo.teachership
          toolbarMenu.text = teachership.subjectName

          setupViewPager()
          refreshCartBadge()
        }
      }
    }

  }

  override fun onDestroy() {
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  /**
   * Recounts the badge after a question is removed from the cart.
   */
  @Subscribe
  fun onEventMainThread(cartQuestionSelectChanged: QuestionRemovedEvent) {
    refreshCartBadge()
  }

  /**
   * Sets the toolbar each time the page is shown, but starts the load only on the first show.
   */
  override fun onShow() {
    toolbarTitle.text = "组题"
    toolbarMenu.visibility = View.VISIBLE
    super.onShow()
    EventBusRegistrar.register(this) // the badge follows QuestionRemovedEvent while the page shows

    // Teachership is loaded only the first time the page is shown
    if (!loadStarted) {
      loadStarted = true
      userBaseActivity.showProgress("加载中...")
      loadTeachership()
    }
  }

  /**
   * Resets the floating button to the secondary tint when the page is hidden.
   */
  override fun onHide() {
    EventBusRegistrar.register(this)
    actionButton.setBackgroundTintList(ContextCompat.getColorStateList(userBaseActivity, R.color.text_secondary_color))
    super.onHide()

  }
}
