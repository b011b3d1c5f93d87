/*
 * Returns one tag that joins the platform name and API level, for example ANDROID33.
 */
package com.ll100.leaf.utils

import android.os.Build

object SdkTagProvider {
  fun getVersionTags(): List<String> {
    return listOf("ANDROID" + Build.VERSION.SDK_INT)
  }
}
