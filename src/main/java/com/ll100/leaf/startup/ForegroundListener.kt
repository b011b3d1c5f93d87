/*
 * Receives the seconds the app spent in the background, from ActivityTracker.
 */
package com.ll100.leaf.startup

interface ForegroundListener {
    fun onForegroundResumed(duration: Double)
}
