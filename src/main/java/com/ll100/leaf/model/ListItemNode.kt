/*
 * Visitable list item node holding child nodes, a position and a parent type; accept calls
 * visitListItemNode.
 */
package com.ll100.leaf.model

class ListItemNode : ContentNode2() {
    var position = 0
    var children: List<ContentNode2> = mutableListOf()
    lateinit var parentType: String

    override fun accept(visitor: NodeVisitor) {
        visitor.visitListItemNode(this)
    }
}
