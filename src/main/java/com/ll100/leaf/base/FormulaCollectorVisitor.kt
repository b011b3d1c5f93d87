package com.ll100.leaf.base

import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.InputGroupElement
import com.ll100.leaf.model.Node
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.DetailsNode
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.ImageNode

/**
 * Collects the content of every image node in visit order, duplicates included. Other node types
 * are only descended into.
 */
class FormulaCollectorVisitor : NodeVisitor() {
    val formulas: MutableList<String> = mutableListOf()

    override fun visitDetailsNode(node: DetailsNode) {
        node.children.forEach { it.accept(this) }
        // Children are visited before the summary, so their formulas come first.
        node.summary.forEach { it.accept(this) }
    }

    override fun visitGroupNode(node: GroupNode) {
        node.children.forEach { it.accept(this) }
    }

    override fun visitImageNode(node: ImageNode) {
        // Image nodes without content are skipped.
        node.content?.let { it -> formulas.add(it) }
    }

    override fun visitInputGroupElement(node: InputGroupElement) {
        node.children.forEach { it.accept(this) }
    }

    override fun visitParagraphNode(node: ParagraphNode) {
        node.children.forEach { it.accept(this) }
    }

    fun collectNodes(nodes: List<Node>) {
        nodes.forEach { it.accept(this) }
    }
}
