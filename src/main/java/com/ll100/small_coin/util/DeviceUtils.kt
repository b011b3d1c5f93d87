/*
 * Tells whether Build.MANUFACTURER is Huawei, ignoring letter case.
 */
package com.ll100.small_coin.util

import android.os.Build

object DeviceUtils {
    fun isHuawei(): Boolean {
        return Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    }
}
