/*
 * Base activity that ties each screen to the app container. onCreate fetches the analytics tracker
 * and obtains a bundle for the launching intent from the bucket manager. onSaveInstanceState saves
 * that bundle and finish releases it. onDestroy disposes the collected subscriptions and resets
 * analytics. Requests go through the container's client.
 */
package com.ll100.leaf.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.client.LeafClient
import com.ll100.leaf.startup.AnalyticsTracker
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

open class BaseActivity2 : AppCompatActivity() {
    /**
     * Subscriptions added here are all disposed together in onDestroy.
     */
    val disposables = CompositeDisposable()

    lateinit var mixpanel: AnalyticsTracker
    lateinit var bucket: ExtrasBuilder

    fun <T> executeRequest(request: JsonRequest<out T>): Observable<T> {
        return this.requestClient.execute(request)
    }

    val requestClient: LeafClient
        get() = app.leafClient

    override fun finish() {
        this.bucketManager.release(bucket)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mixpanel = app.getMixpanel()

        this.bucket = this.bucketManager.obtain(this.intent)
    }

    override fun onDestroy() {
        disposables.dispose()
        mixpanel.resetAnalytics()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        this.bucket.save()
        super.onSaveInstanceState(outState)
    }

    /**
     * Requires the Application to implement AppContainer; otherwise the cast throws a
     * ClassCastException.
     */
    val app: AppContainer
        get() = application as AppContainer

    val bucketManager: BundleBus
        get() = app.bucketManager

    companion object {
        /**
         * Runs once, when the class is first initialized, before any subclass instance is created.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
