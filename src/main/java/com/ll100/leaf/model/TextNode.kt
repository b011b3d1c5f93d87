/*
 * Open base for text nodes that dispatches to visitTextNode. Unless a subclass overrides them, it
 * reports that it does not start with punctuation and builds an empty SpannableString.
 */
package com.ll100.leaf.model

import android.text.SpannableString

open class TextNode : ContentNode() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitTextNode(this)
    }

    override fun startWithPunctuation(): Boolean? {
        return false
    }

    open fun buildSpannableString(): SpannableString {
        return SpannableString("")
    }
}
