/*
 * Block node holding table rows; accept dispatches to visitTableNode.
 */
package com.ll100.leaf.model

class TableNode : ContentNode2() {
    var children: MutableList<TableRowNode> = mutableListOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitTableNode(this)
    }
}
