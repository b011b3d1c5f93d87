/*
 * Shows the cities of the province the caller passes in and returns the tapped city. loadData
 * reads the province extra and starts the first load. onRefresh runs at that point and on each
 * pull-to-refresh; it fetches the cities for that province and rebuilds the list. Tapping a row
 * sets result code 306 with the city in the "city" extra and closes the screen.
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
import com.ll100.leaf.client.CommonsProvinceCitiesRequest
import com.ll100.leaf.model.Province
import com.ll100.leaf.ui.common.account.CityAdapter
import com.ll100.leaf.ui.teacher_workout.DividerSkipLastItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@ActivityLayout(R.layout.activity_select_province)
class SelectCitySimpleActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in loadData from the "province" extra before onRefresh first runs; the cast fails if the
     * caller passes no province.
     */
    lateinit var province: Province

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    companion object {
        val RESULT_CITY_CODE = 306
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setToolbarTitle("选择城市")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        province = this.intent.getSerializableExtra("province") as Province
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
        val request = CommonsProvinceCitiesRequest()
        request.configureRequest()
        request.setProvince(province)

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
                .subscribe({cities ->
                    val adapter = CityAdapter(cities)
                    // Each load installs a fresh adapter, and the click handler indexes the list
                    // from that same load, so position matches the rows shown.
                    recyclerView.setAdapter(adapter)
                    recyclerView.setLayoutManager(LinearLayoutManager(this))
                    adapter.setOnItemClickListener { _, _, position ->
                        this.setResult(SelectCitySimpleActivity.RESULT_CITY_CODE, Intent().putExtra("city", cities[position]))
                        finish()
                    }
                }, {e ->
                    alertError(e)
                })
    }
}
