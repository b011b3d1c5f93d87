package com.ll100.small_coin

import android.content.Context
import com.ll100.small_coin.util.DeviceUtils

/**
 * The push service built into the system (Huawei devices). Its SDK is not part of this build, so
 * registering reaches no service.
 */
class SystemPushChannel(private val context: Context, private val topics: List<String>) : PushChannel {
    override val code: String
        get() = "huawei"

    override fun register() {}

    override fun updateChannels(topics: List<String>) {}

    override fun clearChannels() {}

    companion object {
        fun isSupported(): Boolean = DeviceUtils.isHuawei()
    }
}
