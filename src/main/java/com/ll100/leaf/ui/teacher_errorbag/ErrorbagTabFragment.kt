/*
 * Builds the teacher's class error-bag screen: a tab strip over a view pager whose pages come from
 * GroupingPagerAdapter. Every onShow re-reads the current account. The first show, or the next one
 * after a failed load, fetches teachership infos and semesters together and stores both. The pager
 * is then built on the main thread. setupViewPager reads account, teachershipInfos and semesters,
 * so it runs only after the fetch has set them.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.CommonsSemestersRequest
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.fragment_teacher_errorbag)
class ErrorbagTabFragment : BaseFragment() {
    val title: TextView by bindView(R.id.toolbar_title)
    val tabLayout: TabLayout by bindView(R.id.teacher_errorbag_tab_layout)
    val viewPager: ViewPager by bindView(R.id.teacher_errorbag_view_pager)
    /**
     * Set once the first fetch starts, so later loadData calls only refresh the account. It is
     * reset after a failed fetch, so the next call tries again.
     */
    private var loaded = false
    /**
     * Filled inside the zip callback and then passed to the pager adapter. Until the fetch
     * succeeds they stay empty.
     */
    var teachershipInfos: List<TeachershipInfo> = ArrayList()
    var semesters: List<Semester> = ArrayList()
    lateinit var account: Account
    lateinit var recycleAdapter: GroupingPagerAdapter

    fun setupViewPager() {
        tabLayout.setupWithViewPager(viewPager)
        val account = this.account
        // account must carry teacherExtra, because !! throws when it is null.
        val primarySchool = account.teacherExtra!!.primarySchool
        recycleAdapter = GroupingPagerAdapter(childFragmentManager, teachershipInfos, semesters, primarySchool)
        viewPager.adapter = recycleAdapter
        recycleAdapter.notifyDataSetChanged()
    }

    fun fetchSemesters(): Observable<ArrayList<Semester>> {
        val request = CommonsSemestersRequest()
        request.configureRequest()
        return userBaseActivity.executeRequest(request)
    }

    fun fetchTeachershipInfos(): Observable<ArrayList<TeachershipInfo>> {
        val request = MyTeachershipInfosRequest()
        request.initRequest()
        return userBaseActivity.executeRequest(request)
    }

    override fun setupViews() {
        super.setupViews()
        title.text = "班级错题袋"
    }

    override fun onShow() {
        super.onShow()
        // The account is refreshed on every show, even when the fetch below is skipped.
        account = userBaseActivity.currentAccount()
        if (!loaded) {
            loaded = true
            userBaseActivity.showProgress("加载中....")

            // zip emits only once both requests have returned. The fields are assigned inside the
            // zipper, and its "OK" result only signals completion. If either request fails, the
            // error branch runs instead.
            Observable
                .zip(fetchTeachershipInfos(), fetchSemesters(), BiFunction<List<TeachershipInfo>, List<Semester>, Any> { infos, semesterList ->
                    teachershipInfos = infos
                    semesters = semesterList
                    return@BiFunction "OK"
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The progress dialog is closed before the pager is built from the fetched
                    // lists.
                    userBaseActivity.dismissCurrentDialog()
                    setupViewPager()
                }, {
                    loaded = false
                    userBaseActivity.dismissCurrentDialog()
                    userBaseActivity.alertError(it)
                })
        }
    }
}
