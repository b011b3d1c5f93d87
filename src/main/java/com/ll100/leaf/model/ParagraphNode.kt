package com.ll100.leaf.model

/**
 * A paragraph ("p"): one run of inline children.
 */
class ParagraphNode : ParentNode() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitParagraphNode(this)
    }
}
