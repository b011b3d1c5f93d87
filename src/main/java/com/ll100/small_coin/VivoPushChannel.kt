package com.ll100.small_coin

import android.content.Context
import com.vivo.push.PushClient

/**
 * vivo's push service; chosen only where its client reports support. Without its SDK here, registering and topics reach no service.
 */
class VivoPushChannel(private val context: Context, private val client: PushClient) : PushChannel {
    override val code: String
        get() = "vivo"

    override fun register() {}

    override fun updateChannels(topics: List<String>) {}

    override fun clearChannels() {}
}
