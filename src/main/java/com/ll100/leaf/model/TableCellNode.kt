package com.ll100.leaf.model

/**
 * Carries no data; it only dispatches to the visitor's table cell handler.
 */
class TableCellNode : ParentNode() {

    override fun accept(visitor: NodeVisitor) {
        visitor.visitTableCellNode(this)
    }

}
