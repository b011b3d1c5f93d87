// Stand-in for the Xiaomi MiPush SDK (not served by any registry here): only the members this app calls, written from its callers.
package com.xiaomi.mipush.sdk

import android.content.Context

/**
 * There is no MiPush service here: shouldUseMIUIPush is always false, so the app picks another
 * channel. Registration does nothing; topics are only kept in memory for getAllTopic.
 */
object MiPushClient {
    private val topics = LinkedHashSet<String>()

    @JvmStatic
    fun shouldUseMIUIPush(context: Context): Boolean = false

    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
    }

    @JvmStatic
    @Synchronized
    fun getAllTopic(context: Context): List<String> = topics.toList()

    @JvmStatic
    @Synchronized
    fun subscribe(context: Context, topic: String, category: String?) {
        topics.add(topic)
    }

    @JvmStatic
    @Synchronized
    fun unsubscribe(context: Context, topic: String, category: String?) {
        topics.remove(topic)
    }
}
