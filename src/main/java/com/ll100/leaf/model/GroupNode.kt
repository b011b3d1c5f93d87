package com.ll100.leaf.model

/**
 * A heading; the "h1" to "h4" subclasses set level 1 to 4.
 */
open class GroupNode : ParentNode() {
    var level: Int = 0

    override fun accept(visitor: NodeVisitor) {
        visitor.visitGroupNode(this)
    }
}
