/*
 * A content node holding child nodes, dispatched to visitors through visitParentNode.
 */
package com.ll100.leaf.model

open class ParentNode : ContentNode2() {

  var children: List<ContentNode> = mutableListOf()

  override fun accept(visitor: NodeVisitor) {
    visitor.visitParentNode(this)
  }
}
