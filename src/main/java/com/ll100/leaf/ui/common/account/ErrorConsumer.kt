/*
 * Shared RxJava error consumer that does nothing, so subscribers using it silently drop every
 * failure.
 */
package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Consumer

internal class ErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // Errors are ignored.
    }

    companion object {
        val instance = ErrorConsumer()
    }
}
