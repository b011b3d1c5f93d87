package com.ll100.leaf.model

/**
 * A blank the student fills in ("input").
 */
class InputNode : ContentNode() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitInputNode(this)
    }
}
