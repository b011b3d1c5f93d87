/*
 * Node container whose accept calls visitSectionNode instead of visitNodeContainer.
 */
package com.ll100.leaf.model

class SectionNode : NodeContainer() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitSectionNode(this)
    }
}
