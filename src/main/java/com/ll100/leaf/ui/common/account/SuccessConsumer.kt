package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Consumer

/**
 * This is a stateless, shared instance, and the private constructor leaves `instance` as the only
 * one.
 */
internal class SuccessConsumer private constructor() : Consumer<String> {

    override fun accept(s: String) {
        // The response of the request is not used.
    }

    companion object {
        val instance = SuccessConsumer()
    }
}
