/*
 * Implements PushChannel over the MiPushClient SDK: register() starts push registration with the
 * app id and key, and the topic methods reconcile subscriptions against the topics the SDK
 * reports.
 */
package com.ll100.small_coin

import android.content.Context

import com.xiaomi.mipush.sdk.MiPushClient

class XiaomiPushChannel(private val context: Context, private val appId: String, private val appKey: String) : PushChannel {
    override val code: String
      get() = "xiaomi"

    /**
     * Only the difference is touched: subscribed [a, b] and wanted [b, c] unsubscribes a,
     * subscribes c and leaves b alone.
     */
    override fun updateChannels(topics: List<String>) {
        // unsubscribe old topics
        val oldTopics = MiPushClient.getAllTopic(context)
        (oldTopics - topics).forEach { MiPushClient.unsubscribe(context,it, null) }

        // subscribe new topics
        (topics - oldTopics).forEach { MiPushClient.subscribe(context,it, null) }
    }

    override fun clearChannels() {
        val oldTopics = MiPushClient.getAllTopic(context)
        oldTopics.forEach { MiPushClient.unsubscribe(context,it, null) }
    }

    override fun register() {
        MiPushClient.registerPush(context, appId, appKey)

    }
}
