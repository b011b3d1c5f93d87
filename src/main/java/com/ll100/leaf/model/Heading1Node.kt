package com.ll100.leaf.model

class Heading1Node: GroupNode() {
    /**
     * Heading1Node is level 1; Heading2Node, Heading3Node and Heading4Node set 2, 3 and 4.
     */
    init {
        level = 1
    }
}
