package com.ll100.leaf.model

class SectionNode : ContentNode2() {
    /**
     * Children may only be Break nodes, unlike NodeContainer's general list.
     */
    var children: List<Break> = mutableListOf()

    override fun accept(visitor: NodeVisitor) = visitor.visitSectionNode(this)
}
