/*
 * Shows the current account's orders and subscriptions, and reloads the orders when the activity
 * opens, on a swipe, and when an Account event arrives. Each reload goes through onRefresh. It
 * fetches the orders in the background, copies them into members on the main thread, and then
 * calls bindViews. bindViews rebuilds both lists and their visibility every time. The orders come
 * from the fetch, but the subscriptions are read from currentAccount() on each bind.
 */
package com.ll100.leaf.ui.student_me

import com.ll100.common.layout.ActivityLayout
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.client.StudentOrdersRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Order
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList

@ActivityLayout(R.layout.activity_vip_expiration_date)
class MemberInfoActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * The same list instance is handed to MemberInfoAdapter, so each reload clears and refills it
     * in place before rebinding.
     */
    val members = mutableListOf<Order>()
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    private lateinit var adapter: MemberInfoAdapter

    val subscriptionsRecycle: RecyclerView by bindView(R.id.vip_achieve_list)

    val orderListLayout: LinearLayout by bindView(R.id.order_layout)

    val memberInfoRecyclerView: RecyclerView by bindView(R.id.member_date_recycle)

    val noSubscriptionsLayout: FrameLayout by bindView(R.id.student_container_without_subscriptions_layout)

    /**
     * A new adapter is created on every call. When the fetch returns zero orders, the whole order
     * section is hidden rather than showing an empty list.
     */
    fun bindViews() {
        if (members.isEmpty()) {
            orderListLayout.visibility = View.GONE
        } else {
            orderListLayout.visibility = View.VISIBLE
        }
        adapter = MemberInfoAdapter(members, this)

        // Vertical scrolling is turned off for this list, so it never scrolls by itself.
        subscriptionsRecycle.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        subscriptionsRecycle.adapter = adapter

        // This list comes from the cached account, not from the fetched orders. An empty list
        // swaps the list for the no-subscriptions placeholder.
        val subscriptions = currentAccount().subscriptions
        if (subscriptions.isEmpty()) {
            memberInfoRecyclerView.visibility = View.GONE
            noSubscriptionsLayout.visibility = View.VISIBLE
        } else {
            memberInfoRecyclerView.visibility = View.VISIBLE
            noSubscriptionsLayout.visibility = View.GONE
            val subscriptionAdapter = SubscriptionAdapter(subscriptions)
            memberInfoRecyclerView.adapter = subscriptionAdapter
            memberInfoRecyclerView.layoutManager = LinearLayoutManager(this)
        }
    }

    /**
     * configureRequest runs before excludePendingStatus. The returned Observable sends nothing
     * until onRefresh subscribes to it.
     */
    fun fetchMemberInfo(): Observable<ArrayList<Order>> {
        val request = StudentOrdersRequest()
        request.configureRequest()
        request.excludePendingStatus()
        return invokeRequestBackground(request)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        setActionBarTitle("账户详情")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        swipeRefreshLayout.setOnRefreshListener(this)
        // post defers the first load until the layout has been attached. The spinner is forced off
        // here, so the first load shows no refresh indicator.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }

    /**
     * Any delivered Account event triggers the same reload as a swipe.
     */
    @Subscribe
    fun onEventMainThread(account: Account) {
        onRefresh()
    }

    /**
     * doAfterTerminate clears the spinner after both success and error. On error, members and the
     * views are left as they were and an alert is shown.
     */
    override fun onRefresh() {
        fetchMemberInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({
                    members.clear()
                    members.addAll(it)
                    bindViews()
                }, {
                    alertError(it)
                })
    }

    /**
     * Generic wrapper so each request type returns its own result type through the base class's
     * executeRequest.
     */
    private fun <T> invokeRequestBackground(request: JsonRequest<out T>): Observable<T> = executeRequest(request)
}
