package com.ll100.leaf.ui.common.testable

/**
 * Receiver-first form of composite.b(this), so it can end a call chain.
 */
fun h.a.s.b.addToComposite(composite: h.a.s.a) {
    composite.b(this)
}
