package com.ll100.leaf.model

/**
 * A horizontal rule ("hr"); it carries no content.
 */
class DividerNode : ContentNode2() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitDividerNode(this)
    }
}
