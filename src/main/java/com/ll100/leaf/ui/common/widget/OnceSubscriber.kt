/*
 * Flowable subscriber that keeps its subscription and asks for one item at most. It requests
 * nothing on subscribe, so no item arrives until requestOnce is called, which must come after
 * onSubscribe. Its callbacks do nothing unless a subclass overrides them.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.FlowableSubscriber
import org.reactivestreams.Subscription

open class OnceSubscriber<T>: FlowableSubscriber<T> {
    lateinit var subscription: Subscription
    private var requested = false

    override fun onSubscribe(subscription: Subscription) {
        this.subscription = subscription
    }

    // Requests a single item, only on the first call
    fun requestOnce() {
        if (!requested) {
            subscription.request(1)
            requested = !requested
        }
    }

    override fun onNext(t: T) {

    }

    override fun onError(t: Throwable) {

    }

    override fun onComplete() {

    }

}
