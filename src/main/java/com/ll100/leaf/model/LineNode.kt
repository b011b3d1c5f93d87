package com.ll100.leaf.model

class LineNode : NodeContainer() {
    /**
     * Double dispatch: calls the visitor's line-node handler with this node.
     */
    override fun accept(visitor: NodeVisitor) {
        visitor.visitLineNode(this)
    }
}
