package com.ll100.small_coin

/**
 * One vendor's push service. code names it to the server ("xiaomi", "vivo", ...); the channels are
 * the topics the device listens to.
 */
interface PushChannel {
    val code: String

    fun register()

    fun updateChannels(topics: List<String>)

    fun clearChannels()
}
