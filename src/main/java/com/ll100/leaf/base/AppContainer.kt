package com.ll100.leaf.base

import android.content.SharedPreferences
import android.content.pm.PackageInfo
import com.ll100.leaf.client.LeafClient
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.startup.ActivityTracker
import com.ll100.leaf.startup.AnalyticsTracker
import com.ll100.leaf.startup.PushRegistrar
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.File

/**
 * The services the Application must expose. BaseActivity2 casts the application to this interface
 * to reach them.
 */
interface AppContainer {
    val tracker: ActivityTracker
    val rawPreferences: SharedPreferences
    val requestClient: LeafClient
    val settings: Settings
    val httpClient: TokenHolder
    val session: Theme
    val preferencesHolder: PushRegistrar
    fun reset()
    val taskQueue: AccountStore
    fun postTask(runnable: Runnable)
    val packageInfo2: PackageInfo?
    val wxApi: IWXAPI?
    val mixpanel: AnalyticsTracker
    val formulaCache: FormulaCache
    val bucketManager: BundleBus
    val cacheDirectory: File
}
