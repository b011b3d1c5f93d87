package com.ll100.leaf.model

/**
 * A group of blanks ("input-group"); contentChildren holds the recognised text runs.
 */
class InputGroupElement : ContentNode() {
    var contentChildren: MutableList<InlineContent> = mutableListOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitInputGroupElement(this)
    }
}
