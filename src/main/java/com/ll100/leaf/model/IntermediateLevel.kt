package com.ll100.leaf.model

class IntermediateLevel: GroupNode() {
    /**
     * Level 2 of 4; Beginner is 1 and Expert is 4.
     */
    init {
        level = 2
    }
}
