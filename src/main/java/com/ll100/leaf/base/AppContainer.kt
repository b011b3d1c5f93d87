/*
 * Declares the app-wide services that activities reach by casting their Application to this type,
 * as BaseActivity2 does for the request client, the analytics tracker and the bundle manager.
 */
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

interface AppContainer {
    val analytics: ActivityTracker
    val sharedPreferences: SharedPreferences
    val leafClient: LeafClient
    val settings: Settings
    val tokenHolder: TokenHolder
    val theme: Theme
    val smallCoinManager: PushRegistrar
    fun reset()
    val session: AccountStore
    fun postTask(runnable: Runnable)
    val packageInfo: PackageInfo
    /**
     * Nullable, so every caller must handle its absence.
     */
    val wxApi: IWXAPI?
    fun getMixpanel(): AnalyticsTracker
    val formulaCache: FormulaCache
    val bucketManager: BundleBus
    val audioDir: File?
}
