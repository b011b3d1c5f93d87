package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.utils.EventBusRegistrar
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime

/**
 * The teacher's homework tab: one WorkathonListFragment per filter, and the entry to publish new
 * homework. A list reloads when it is shown and currentDate has moved past the time it loaded.
 */
@ActivityLayout(R.layout.fragment_teacher_workout_main)
class MainContainerFragment2 : BaseFragment() {

    val publishButton: TextView by bindView(R.id.workout_publish_button)
    val tabLayout: TabLayout by bindView(R.id.workout_filter_tab_layout)
    val viewPager: ViewPager by bindView(R.id.workout_view_pager)

    /**
     * The divider under the tabs; the lists show it once they are scrolled away from the top.
     */
    val tabView: View by bindView(R.id.workout_tab_divider)

    /**
     * Moved forward whenever homework changed, so each list reloads the next time it is shown.
     */
    var currentDate: DateTime = DateTime.now()
        private set

    override fun setupViews() {
        super.setupViews()
        EventBusRegistrar.register(this)

        viewPager.adapter = FilterPagerAdapter(childFragmentManager)
        tabLayout.setupWithViewPager(viewPager)

        publishButton.setOnClickListener {
            // No courseware and no fixed subject yet: both are chosen on the next screens.
            startActivity(userBaseActivity.intentFor<ClazzListActivity>(
                "choseCoursewares" to ArrayList<CoursewareSelection>(),
                "subjectId" to -1L
            ))
        }
    }

    @Subscribe
    fun onEventMainThread(event: HomeworkChangedEvent) {
        currentDate = DateTime.now()
    }

    @Subscribe
    fun onEventMainThread(event: HomeworkCheckedEvent) {
        currentDate = DateTime.now()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    inner class FilterPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = FILTERS.size

        override fun getPageTitle(position: Int): CharSequence = FILTERS[position].first

        override fun getItem(position: Int): Fragment = WorkathonListFragment.newInstance(FILTERS[position].second)
    }

    companion object {
        /**
         * Tab title and the filter the server applies; null lists every workathon.
         */
        private val FILTERS = listOf("进行中" to "focusable", "待批阅" to "unconfirmed", "全部" to null)
    }
}
