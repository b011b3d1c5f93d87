package com.ll100.leaf.model

/**
 * An inline node: text runs, images, blanks and their groups.
 */
abstract class ContentNode : Node() {
    var children: List<ContentNode> = mutableListOf()

    /**
     * Null means the node has no text to judge; text nodes override this.
     */
    open fun startWithPunctuation(): Boolean? = null
}
