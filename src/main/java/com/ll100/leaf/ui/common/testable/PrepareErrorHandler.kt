/*
 * Error consumer that shows a failed player preparation as an alert in the controller's activity.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.functions.Consumer

class PrepareErrorHandler(private val controller: TestablePageFragment) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        controller.activity.alertError(e)
    }
}
