package com.ll100.leaf.ui.teacher_cart

import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus


// Posts a cart refresh event for every result it receives.
object RefreshEventSender: Consumer<String> {
    /**
     * t is ignored and may be null. Only a successful result matters.
     */
    override fun accept(t: String?) {
        EventBus.getDefault().post(CartRefreshEvent())
    }
}
