package com.ll100.small_coin

import android.content.Context

/**
 * OPPO's (Heytap) push service, with the app's key and secret; chosen only where the manager
 * reports support. Without its SDK here, registering and topics reach no service.
 */
class HeytapPushChannel(
    private val context: Context,
    private val appKey: String,
    private val appSecret: String,
    private val client: RequestSpec,
) : PushChannel {
    override val code: String
        get() = "heytap"

    override fun register() {}

    override fun updateChannels(topics: List<String>) {}

    override fun clearChannels() {}
}
