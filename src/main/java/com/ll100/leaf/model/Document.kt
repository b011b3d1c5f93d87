package com.ll100.leaf.model

/**
 * A header block ("header") holding block children.
 */
class Document : NodeContainer() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitDocument(this)
    }
}
