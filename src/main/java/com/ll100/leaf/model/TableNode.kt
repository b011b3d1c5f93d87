package com.ll100.leaf.model

/**
 * A paragraph ("p"): one run of inline children.
 */
class TableNode : ParentNode() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitTableNode(this)
    }
}
