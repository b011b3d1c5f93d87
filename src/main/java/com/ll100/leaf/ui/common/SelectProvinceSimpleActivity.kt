/*
 * Lists provinces fetched from the server and returns the one the user taps. loadData sets up the
 * list and starts the first load. onRefresh runs at that point and on each pull-to-refresh; it
 * fetches the provinces and hands them to showProvinces. A tap sets result code 305 with the
 * province in the "province" extra and finishes the screen.
 */
package com.ll100.leaf.ui.common

import com.ll100.common.layout.ActivityLayout
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.CommonsProvincesRequest
import com.ll100.leaf.model.Province
import com.ll100.leaf.ui.common.account.ProvinceAdapter
import com.ll100.leaf.ui.teacher_workout.DividerSkipLastItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@ActivityLayout(R.layout.activity_select_province)
class SelectProvinceSimpleActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    companion object {
        val RESULT_PROVINCE_CODE = 305
    }

    /**
     * Builds a new adapter for each load; the click listener reads from the same list passed in,
     * so position maps to the tapped row.
     */
    private fun showProvinces(provinces: ArrayList<Province>) {
        val adapter = ProvinceAdapter(provinces)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter.setOnItemClickListener { _, _, position ->
            this.setResult(SelectProvinceSimpleActivity.RESULT_PROVINCE_CODE, Intent().putExtra("province", provinces[position]))
            finish()
        }
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setToolbarTitle("选择省份")

        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        recyclerView.addItemDecoration(DividerSkipLastItemDecoration(this, 1))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Turns the spinner on by hand, because calling onRefresh directly, unlike a user pull,
        // does not show it.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = CommonsProvincesRequest()
        request.configureRequest()

        // The spinner is cleared after both success and error; errors are shown in an alert.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {  swipeRefreshLayout.isRefreshing = false  }
                .subscribe({ provinces -> showProvinces(provinces) }, { e -> alertError(e) })
    }
}
