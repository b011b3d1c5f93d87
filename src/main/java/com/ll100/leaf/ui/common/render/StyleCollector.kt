/*
 * Walks a node tree depth-first by double dispatch: collect calls accept on each node, and each
 * visit method calls collect again on that node's children, so tokens are appended in content
 * order. Only RubyContent and InputGroupElement read inline runs, adding each run's token when it
 * is not null. The tokens list is never cleared, so running one collector over several trees
 * accumulates all their tokens.
 */
package com.ll100.leaf.ui.common.render

import com.ll100.leaf.model.TableCellNode
import com.ll100.leaf.model.HeaderNode
import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.InlineContent
import com.ll100.leaf.model.InlineGroupNode
import com.ll100.leaf.model.InputGroupElement
import com.ll100.leaf.model.TableNode
import com.ll100.leaf.model.SectionNode
import com.ll100.leaf.model.BulletListNode
import com.ll100.leaf.model.Node
import com.ll100.leaf.model.NodeContainer
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.ParentNode
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.model.DetailsNode
import com.ll100.leaf.model.TableRowNode
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.TextRecognitionResult
import com.ll100.leaf.model.ListItemNode
import com.ll100.leaf.model.OrderedListNode

/**
 * Collects the recognition tokens of the text runs under the visited nodes, in content order.
 */
class StyleCollector : NodeVisitor() {
    /**
     * The shared output of every visit; a run without a token adds nothing.
     */
    val tokens: MutableList<TextRecognitionResult> = mutableListOf()

    fun collect(nodes: List<Node>) {
        nodes.forEach { it.accept(this) }
    }

    private fun collectRuns(runs: List<InlineContent>) {
        runs.forEach { run -> run.token?.let { tokens.add(it) } }
    }

    override fun visitHeaderNode(node: HeaderNode) = collect(node.children)

    override fun visitNodeContainer(node: NodeContainer) = collect(node.children)

    override fun visitSectionNode(node: SectionNode) = collect(node.children)

    override fun visitParentNode(node: ParentNode) = collect(node.children)

    override fun visitGroupNode(node: GroupNode) = collect(node.children)

    override fun visitParagraphNode(node: ParagraphNode) = collect(node.children)

    override fun visitTableCellNode(node: TableCellNode) = collect(node.children)

    override fun visitInlineGroupNode(node: InlineGroupNode) = collect(node.children)

    /**
     * The ruby's own runs come before its child nodes, so its tokens precede those of anything
     * nested under it.
     */
    override fun visitRubyContent(node: RubyContent) {
        collectRuns(node.contentChildren)
        collect(node.children)
    }

    /**
     * Only the element's runs are read; no child nodes are visited from here.
     */
    override fun visitInputGroupElement(node: InputGroupElement) = collectRuns(node.contentChildren)

    override fun visitTableNode(node: TableNode) = collect(node.children)

    override fun visitTableRowNode(node: TableRowNode) = collect(node.children)

    override fun visitOrderedListNode(node: OrderedListNode) = collect(node.children)

    override fun visitBulletListNode(node: BulletListNode) = collect(node.children)

    override fun visitListItemNode(node: ListItemNode) = collect(node.children)

    /**
     * The summary is collected before the body: a summary token S and a body token B give [S, B].
     */
    override fun visitDetailsNode(node: DetailsNode) {
        collect(node.summary)
        collect(node.children)
    }
}
