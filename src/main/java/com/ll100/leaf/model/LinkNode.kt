package com.ll100.leaf.model

/**
 * An unordered list ("ul").
 */
class LinkNode : ListNode() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitLinkNode(this)
    }
}
