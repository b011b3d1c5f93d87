/*
 * Loads the provinces from the server and lists them. A tap opens SelectCitySimpleActivity for
 * that province and waits for its result. The chosen city's id then goes through saveProfile,
 * which stores and posts the account and closes this screen. Pull-to-refresh reloads the list, and
 * the first load runs through the same onRefresh.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.CommonsProvincesRequest
import com.ll100.leaf.model.City
import com.ll100.leaf.ui.common.SelectCitySimpleActivity
import com.ll100.leaf.ui.teacher_workout.DividerSkipLastItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Changes the account's city from the profile: a province is picked here, its city in
 * SelectCitySimpleActivity, and the city is saved to the profile. The changed account is stored and
 * posted to the screens showing it.
 */
@ActivityLayout(R.layout.activity_select_province)
class SelectProvinceActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    override fun loadData(savedInstanceState: Bundle?) {
        setToolbarTitle("选择省份")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerSkipLastItemDecoration(this, 1))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the layout is attached so the spinner shows. The first load then
        // takes the same path as a pull.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = CommonsProvincesRequest()
        request.configureRequest()
        // doAfterTerminate stops the spinner on success and on failure alike. An error leaves the
        // list shown before and only opens an alert.
        disposables.add(executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ provinces ->
                val adapter = ProvinceAdapter(provinces)
                // Each load puts in a new adapter. Its click listener holds this load's provinces,
                // so the tapped position indexes the list that is on screen.
                recyclerView.adapter = adapter
                adapter.setOnItemClickListener { _, _, position ->
                    startActivityForResult(intentFor<SelectCitySimpleActivity>("province" to provinces[position]), REQUEST_CITY_CODE)
                }
            }, { error ->
                alertError(error)
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the city result code with data counts, and the request code is not checked. Leaving
        // the city screen any other way leaves the profile unchanged.
        if (resultCode == SelectCitySimpleActivity.RESULT_CITY_CODE && data != null) {
            saveProfile { setPrimaryCityId((data.getSerializableExtra("city") as City).id) }
        }
    }

    companion object {
        /**
         * This is the request code for the city pick. onActivityResult looks at the result code
         * instead.
         */
        private const val REQUEST_CITY_CODE = 108
    }
}
