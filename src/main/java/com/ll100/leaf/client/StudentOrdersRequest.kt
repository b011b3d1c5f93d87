package com.ll100.leaf.client

import com.ll100.leaf.model.Order

/**
 * Lists the student's orders, decoded as a list of Order.
 */
class StudentOrdersRequest : ListRequestBase<Order>(), ApiRequest {
    fun excludePendingStatus() {
        // Uses the `[]` key, so further statuses could be added as more array entries.
        putQueryString("without_status[]", "pending")
    }

    fun configureRequest() {
        endpoint = "/v3/students/orders"
        method = "GET"
    }
}
