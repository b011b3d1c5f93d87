/*
 * Block node with summary inline nodes and nested block children; accept calls visitDetailsNode.
 */
package com.ll100.leaf.model

class DetailsNode : ContentNode2() {
    var summary: List<ContentNode> = mutableListOf()
    var children: List<ContentNode2> = mutableListOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitDetailsNode(this)
    }
}
