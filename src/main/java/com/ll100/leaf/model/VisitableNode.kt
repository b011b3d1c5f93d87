package com.ll100.leaf.model

class VisitableNode : ListNode() {

  /**
   * Double dispatch: sends the visitor to visitVisitableNode instead of the inherited accept.
   */
  override fun accept(visitor: NodeVisitor) {
    visitor.visitVisitableNode(this)
  }
}
