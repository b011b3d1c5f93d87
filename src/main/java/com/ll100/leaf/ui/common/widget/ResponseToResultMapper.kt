/*
 * Converts each matched JavaScriptResult into the value stream that sendRequest returns, failing
 * when the state is "error".
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object ResponseToResultMapper : Function<JavaScriptResult, ObservableSource<out String>> {
    override fun apply(result: JavaScriptResult): ObservableSource<out String> {
        if (result.state == "error") {
            return Observable.error<String>(RuntimeException(result.error))
        } else {
            // Any state other than "error", including a missing one, emits data.
            return Observable.just<String>(result.data)
        }
    }

}
