/*
 * Inline node with text, an optional ruby annotation and child inline pieces; startWithPunctuation
 * looks only at the joined children.
 */
package com.ll100.leaf.model

class RubyContent : ContentNode() {
    lateinit var content: String
    var ruby: String? = null
    var contentChildren: MutableList<InlineContent> = mutableListOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitRubyContent(this)
    }

    override fun startWithPunctuation(): Boolean? {
        val text = contentChildren.joinToString(separator = "", transform = { it.content }).trim()
        // Empty or whitespace-only children give null, meaning the answer is undetermined.
        if (text.isEmpty()) {
            return null
        }
        // Only these six marks count, so "，你好" gives true and "(a" gives false.
        for (punc in listOf(".", ",", "!", "。", "！", "，")) {
            if (text.startsWith(punc)) {
                return true
            }
        }
        return false
    }
}
