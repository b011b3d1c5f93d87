/*
 * Walks a node tree and records each header, group, inline group, paragraph and ruby node that has
 * a non-null extra, mapping that extra to the node. The first four descend into their children,
 * but ruby content does not. collect() is the entry point, and the map's order follows the
 * depth-first visit, which NodeTextView uses as an index.
 */
package com.ll100.leaf.ui.common.render

import com.ll100.leaf.model.HeaderNode
import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.InlineGroupNode
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.Node
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.model.ParagraphNode

class ExtraNodeCollector:NodeVisitor() {
    /**
     * A repeated extra keeps its first position but points to the last node seen.
     */
    val extras:LinkedHashMap<MediaTiming, Node> = LinkedHashMap();

    override fun visitHeaderNode(node: HeaderNode) {
        node.extra?.let {
            this.extras[it] = node;
        }
        node.children.forEach {
            it.accept(this);
        }
    }

    override fun visitGroupNode(node: GroupNode) {
        node.extra?.let {
            this.extras[it] = node;

        }
        node.children.forEach {
            it.accept(this);
        }
    }

    override fun visitInlineGroupNode(node: InlineGroupNode) {
        node.extra?.let {
            this.extras[it] = node;
        }
        for (child in node.children) {
            child.accept(this);
        }
    }

    override fun visitParagraphNode(node: ParagraphNode) {
        node.extra?.let {
            this.extras[it] = node;
        }
        node.children.forEach {
            it.accept(this);

        }
    }
    fun collect(nodes:List<Node>) {
        nodes.forEach {
            it.accept(this);
        }
    }
    override fun visitRubyContent(node:RubyContent) {
        node.extra?.let {
            this.extras[it] = node;
        }
    }
}
