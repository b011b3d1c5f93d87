/*
 * Loads one fixed page, given by offset and limit, at most once and hands items to callbacks by
 * their index within that page. awaitData registers a callback and starts the load if needed.
 * After a delay it asks notifyPending to deliver. onDataLoaded also delivers, so whichever runs
 * first after the data arrives serves each callback.
 */
package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit

class DataWindow<T>(
    private val offset: Int,
    private val limit: Int,
    private val dataLoader: BiFunction<Int, Int, Observable<ArrayList<T>>>
) {
    private var data: List<T>? = null
    private var loading = false
    /**
     * Keyed by callback, so registering the same callback again replaces its index.
     */
    private var pendingCallbacks: MutableMap<(T) -> Unit, Int> = Collections.synchronizedMap(HashMap())

    fun loadPage() {
        if (this.isLoaded()) return
        // Prevents a second request while one is already in flight.
        if (this.loading) return

        this.loading = true

        val data1 = this.dataLoader.apply(this.offset, this.limit)
        data1.observeOn(AndroidSchedulers.mainThread()).subscribe({ data ->
            onDataLoaded(data)
        }, LoadErrorIgnorer)
    }

    // Hands each waiting callback its item, once the data is there
    private fun notifyPending() {
        if (!isLoaded()) return

        // Swapping in a fresh map before invoking means callbacks registered during delivery wait
        // for the next notify.
        val oldCallbacks = pendingCallbacks
        pendingCallbacks = Collections.synchronizedMap(HashMap())

        for (block in oldCallbacks.keys) {
            val index = oldCallbacks[block]!!
            // An index past the page yields null, and that callback is dropped without being
            // called; for example, index 12 on a 10-item page.
            val item = this.data!!.getOrNull(index)
            if (item != null) {
                block.invoke(item)
            }
        }

        oldCallbacks.clear()
    }

    fun awaitData(index: Int, delayMillis: Long, callback: (T) -> Unit) {
        pendingCallbacks[callback] = index
        loadPage()

        Observable.timer(delayMillis, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({ notifyPending() }, TimerErrorIgnorer)
    }

    fun isLoaded(): Boolean {
        return data != null
    }

    fun onDataLoaded(data: List<T>) {
        loading = false
        this.data = data

        notifyPending()
    }

    private object LoadErrorIgnorer : Consumer<Throwable> {
        override fun accept(error: Throwable) {}
    }

    private object TimerErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {}
    }
}
