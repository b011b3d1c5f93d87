package com.ll100.leaf.model

class OrderedListNode : ListNode() {

  /**
   * Double dispatch: sends the visitor to visitOrderedListNode instead of the inherited accept.
   */
  override fun accept(visitor: NodeVisitor) {
    visitor.visitOrderedListNode(this)
  }
}
