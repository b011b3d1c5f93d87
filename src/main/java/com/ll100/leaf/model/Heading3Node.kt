package com.ll100.leaf.model

class Heading3Node: GroupNode() {
    /**
     * Level 3 of 4, between Heading2Node (2) and Heading4Node (4).
     */
    init {
        level = 3
    }
}
