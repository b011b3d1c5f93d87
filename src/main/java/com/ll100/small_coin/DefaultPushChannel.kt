package com.ll100.small_coin

import android.content.Context

/**
 * The channel for devices without a vendor push service. No push SDK backs it in this build, so it
 * subscribes to nothing itself; the server still learns the topics through the device update.
 */
class DefaultPushChannel(private val context: Context, private val appId: String, private val appKey: String) : PushChannel {
    override val code: String
        get() = "default"

    override fun register() {}

    override fun updateChannels(topics: List<String>) {}

    override fun clearChannels() {}
}
