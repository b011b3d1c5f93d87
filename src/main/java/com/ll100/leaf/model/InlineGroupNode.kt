package com.ll100.leaf.model

/**
 * A run of inline children that share one extra ("inline-group").
 */
class InlineGroupNode : ContentNode() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitInlineGroupNode(this)
    }
}
