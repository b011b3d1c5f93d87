/*
 * Lists the bound WeChat accounts passed in by the caller, then replaces that list with a fresh
 * WechatAuthenticationsRequest result whenever the user pulls down. Both paths end in
 * showBindings, which sets a new AccountRowAdapter each time instead of updating the old one.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.WechatAuthenticationsRequest
import com.ll100.leaf.model.Label
import com.ll100.leaf.ui.teacher_workout.DividerSkipLastItemDecoration
import com.ll100.leaf.utils.DateFormats
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * The WeChat accounts bound to the student (extra "wechatAuthentications", from ProfileActivity),
 * each with the day it was bound. Pulling down loads them again.
 */
@ActivityLayout(R.layout.activity_select_province)
class WechatAuthenticationActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    override fun loadData(savedInstanceState: Bundle?) {
        setToolbarTitle("微信绑定")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerSkipLastItemDecoration(this, 1))
        swipeRefreshLayout.setOnRefreshListener(this)
        // A missing extra, or one that is not an ArrayList, becomes an empty list, so the screen
        // shows the not-bound message instead of failing.
        @Suppress("UNCHECKED_CAST")
        showBindings(intent.getSerializableExtra("wechatAuthentications") as? ArrayList<Label> ?: arrayListOf())
    }

    override fun onRefresh() {
        val request = WechatAuthenticationsRequest()
        request.prepare()
        // doAfterTerminate stops the refresh spinner after both success and error.
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ showBindings(it) }, { alertError(it) })
    }

    private fun showBindings(bindings: List<Label>) {
        // The adapter is still set after the message, so an empty reload also clears rows from an
        // earlier load.
        if (bindings.isEmpty()) {
            showMessage("尚未绑定微信")
        }
        // Rows with no name show a default label; the second text is the bind date formatted with
        // datePattern.
        recyclerView.adapter = AccountRowAdapter(bindings, { it.name ?: "微信用户" }, {
            "绑定于 " + DateFormats.formatDate(it.createdAt, DateFormats.datePattern)
        })
    }
}
