package com.ll100.leaf.model

/**
 * Carries no data; it only dispatches to the visitor's break handler.
 */
class Break : ParentNode() {

    override fun accept(visitor: NodeVisitor) {
        visitor.visitBreak(this)
    }

}
