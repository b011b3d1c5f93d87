package com.ll100.leaf.model

/**
 * An unordered list ("ul").
 */
class BulletListNode : ListNode() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitBulletListNode(this)
    }
}
