package com.ll100.leaf.model

class BeginnerLevel: GroupNode() {
    /**
     * Beginner is level 1; Intermediate, Advanced and Expert set 2, 3 and 4.
     */
    init {
        level = 1
    }
}
