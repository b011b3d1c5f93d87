package com.ll100.leaf.model

/**
 * A header block ("header") holding block children.
 */
class HeaderNode : NodeContainer() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitHeaderNode(this)
    }
}
