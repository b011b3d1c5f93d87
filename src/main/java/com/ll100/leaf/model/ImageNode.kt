package com.ll100.leaf.model

/**
 * An inline image ("image"). ratio is "w:h"; width, height and verticalAlign are CSS lengths such
 * as "2em". A formula image also carries its source text in content.
 */
class ImageNode : ContentNode() {
    lateinit var src: String
    lateinit var ratio: String
    var width: String? = null
    var height: String? = null
    var verticalAlign: String? = null
    var formula: String? = null
    var content: String? = null

    override fun accept(visitor: NodeVisitor) {
        visitor.visitImageNode(this)
    }
}
