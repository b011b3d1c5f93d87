/*
 * Maps an Int to true only when it equals zero.
 */
package com.ll100.leaf.ui.others

import io.reactivex.functions.Function

object ZeroPredicate : Function<Int, Boolean> {
    override fun apply(t: Int): Boolean = t == 0
}
