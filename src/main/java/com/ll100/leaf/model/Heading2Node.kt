package com.ll100.leaf.model

class Heading2Node: GroupNode() {
    /**
     * Level 2 of 4; Heading1Node is 1 and Heading4Node is 4.
     */
    init {
        level = 2
    }
}
