/*
 * Measures how long the app stayed in the background. The time when the last started activity
 * stops is recorded, and the next resume passes the elapsed seconds to each registered
 * ForegroundListener.
 */
package com.ll100.leaf.startup

import android.app.Activity
import android.app.Application
import android.os.Bundle
import timber.log.Timber

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private val listeners = mutableListOf<ForegroundListener>()
    var activityCount = 0
        private set

    /**
     * Counts started minus stopped activities; when it drops to zero, no activity is visible.
     */
    private var startedCount = 0
    private var stoppedAt: Long? = null

    fun addListener(listener: ForegroundListener) {
        listeners.add(listener)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        Timber.i("Activity onCreated: %s", activity.javaClass)
        activityCount += 1
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityCount -= 1
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        Timber.i("Activity onResumed: %s", activity.javaClass)

        val stoppedAt = stoppedAt
        if (stoppedAt == null) {
            return
        }

        // For example, a stop at 10000 ms and a resume at 12500 ms give 2.5 seconds. A resume with
        // no earlier full stop, such as the first launch, returns above and notifies no listener.
        val duration = (System.currentTimeMillis() - stoppedAt).toDouble() / 1000
        this.stoppedAt = null

        listeners.forEach { it.onForegroundResumed(duration) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) {
            stoppedAt = System.currentTimeMillis().toLong()
        }
    }
}
