/*
 * Holds a position in a list of content nodes. The lookahead returns the first non-null
 * startWithPunctuation result after that position, so a node answering false ends the search.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ContentNode

open class NodeCursor {
    /**
     * The renamed setters keep the property setters from clashing on the JVM with the explicit
     * setIndex and setNodes methods.
     */
    @set:JvmName("indexValue")
    var index: Int = -1
    @set:JvmName("nodesValue")
    lateinit var nodes: List<ContentNode>

    fun setIndex(index: Int) {
        this.index = index
    }

    fun setNodes(nodes: List<ContentNode>) {
        this.nodes = nodes
    }

    fun hasNextPunctuationNode(): Boolean {
        for (i in index + 1 until nodes.size) {
            val nodePunctuation = nodes[i].startWithPunctuation()

            if (nodePunctuation != null) {
                return nodePunctuation
            }
        }

        return false
    }
}
