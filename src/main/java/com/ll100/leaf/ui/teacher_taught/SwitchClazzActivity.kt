/*
 * Lists the current account's teachership infos so a class can be picked. loadData reads the
 * current clazzId extra and posts a first refresh. onRefresh fetches the list and handles it on
 * the main thread: it fills the recycler or shows an error, and the spinner stops either way.
 * Tapping a row returns that row's teachership id with result code 110 and closes the screen.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.common.layout.ActivityLayout
import io.reactivex.android.schedulers.AndroidSchedulers

@ActivityLayout(R.layout.activity_teacher_study_switch_clazz)
class SwitchClazzActivity:BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * 0 when the caller sends no clazzId extra; it is handed to the adapter with the primary
     * school id.
     */
    private var clazzId: Long = 0;
    lateinit var account: Account
    private var teachershipInfos = mutableListOf<TeachershipInfo>()
    val recyclerView: RecyclerView
            get() {
                return findViewById(R.id.recyclerview)
            }

    val swipeRefreshLayout: SwipeRefreshLayout
            get() {
                return findViewById(R.id.swipe_refresh_layout)
            }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setActionBarTitle("切换班级")
        account = currentAccount()
        clazzId = this.getIntent().getLongExtra("clazzId", 0)
        swipeRefreshLayout.setOnRefreshListener(this)
        // post waits until the view is attached, so the spinner shows and the first load starts
        // without a pull.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }
     /**
      * The adapter and click handler use list directly; teachershipInfos only keeps a copy of its
      * entries.
      */
     private fun showTeachershipList(list: ArrayList<TeachershipInfo>) {
        teachershipInfos.clear()
        teachershipInfos.addAll(list)
        var teacherExtra = account.teacherExtra
        // teacherExtra!! throws if the account has no teacher extra.
        var primarySchoolId = teacherExtra!!.primarySchool
        // Each refresh sets a new layout manager and a new adapter.
        recyclerView.setLayoutManager(LinearLayoutManager(this@SwitchClazzActivity))
        var adapter =  ClazzSwitchAdapter(list, clazzId ,primarySchoolId)
        recyclerView.setAdapter(adapter)

         // hand the chosen teachership back to the caller
         adapter.setOnItemClickListener{adapter, view, position ->
             val Intent = Intent()
             var filterTeachershipInfo = list.get(position)
             Intent.putExtra("teachershipId", filterTeachershipInfo.teachership.id)
             // The result code is the companion value 110, not RESULT_OK.
             setResult(resultCode, Intent)
             finish()
         }

     }

    override fun onRefresh() {
        executeRequest(MyTeachershipInfosRequest().apply {
            initRequest()
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // doFinally runs after success or error, so the spinner always stops.
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({
                    showTeachershipList(it)
                }, {
                    alertError(it)
                })

    }

    companion object {
        val resultCode = 110
    }
}
