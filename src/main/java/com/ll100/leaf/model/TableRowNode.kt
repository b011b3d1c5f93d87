package com.ll100.leaf.model

class TableRowNode : ContentNode2() {
    /**
     * Children may only be TableCellNodes, unlike NodeContainer's general list.
     */
    var children: List<TableCellNode> = mutableListOf()

    override fun accept(visitor: NodeVisitor) = visitor.visitTableRowNode(this)
}
