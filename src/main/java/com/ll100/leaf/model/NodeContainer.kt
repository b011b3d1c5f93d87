/*
 * Generic node with child nodes whose accept dispatches to visitNodeContainer, which subclasses
 * may redirect.
 */
package com.ll100.leaf.model

open class NodeContainer : ContentNode2() {
    var children: List<ContentNode2> = mutableListOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitNodeContainer(this)
    }
}
