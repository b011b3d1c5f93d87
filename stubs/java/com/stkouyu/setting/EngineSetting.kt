// Stand-in for the stkouyu speech-evaluation engine (not served by any registry here): only the members this app calls, written from its callers.
package com.stkouyu.setting

import android.content.Context
import com.stkouyu.listener.OnInitEngineListener

/** The one engine configuration read by SkEgnManager.initEngine. */
class EngineSetting private constructor() {
    /** "cloud", "native" or "multi"; all evaluate on the device here. */
    @set:JvmName("assignEngineType")
    var engineType = "cloud"
    internal var autoDetectNetwork = false
    internal var initListener: OnInitEngineListener? = null

    fun setEngineType(engineType: String) {
        this.engineType = engineType
    }

    fun setAutoDetectNetwork(autoDetectNetwork: Boolean) {
        this.autoDetectNetwork = autoDetectNetwork
    }

    fun setOnInitEngineListener(listener: OnInitEngineListener?) {
        initListener = listener
    }

    companion object {
        private var instance: EngineSetting? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): EngineSetting = instance ?: EngineSetting().also { instance = it }
    }
}
