/*
 * Collapses any two results to "OK" when reducing a stream of results.
 */
package com.ll100.leaf.base

import io.reactivex.functions.BiFunction

internal object OkCombinerDefault : BiFunction<String, String, String> {
    override fun apply(first: String, second: String): String {
        return "OK"
    }
}
