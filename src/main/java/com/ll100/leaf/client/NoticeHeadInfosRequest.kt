package com.ll100.leaf.client

import android.os.Build
import com.ll100.leaf.model.NoticeReadState

/**
 * Lists notice read states for the current account. Each `apply`/`set` call adds one more query
 * parameter.
 */
class NoticeHeadInfosRequest : ListRequestBase<NoticeReadState>(), ApiRequest {
    /**
     * Sends `modal=true`.
     */
    fun applyModalFlag() {
        putQueryBoolean("modal", true)
    }

    /**
     * Sends `filter=available`.
     */
    fun applyAvailableFilter() {
        putQueryString("filter", "available")
    }

    /**
     * Sets the `limit` query parameter.
     */
    fun setLimit(limit: Int) {
        putQueryInteger("limit", limit)
    }

    /**
     * Sends `unreaded=true`.
     */
    fun applyUnreadedFlag() {
        putQueryBoolean("unreaded", true)
    }

    /**
     * Adds the Android channel for the device's SDK level.
     */
    fun addChannelFilters() {
        val osVersion = Build.VERSION.SDK_INT
        val channels = listOf("ANDROID$osVersion")
        // Uses the `[]` key so the channel is sent as an array entry.
        channels.forEach { channel ->
            putQueryString("channels[]", channel)
        }
    }

    fun configureRequest() {
        endpoint = "/v3/account/notice_head_infos"
        method = "GET"
    }
}
