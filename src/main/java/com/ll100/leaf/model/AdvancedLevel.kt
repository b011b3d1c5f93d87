package com.ll100.leaf.model

class AdvancedLevel: GroupNode() {
    /**
     * Level 3 of 4, between Intermediate (2) and Expert (4).
     */
    init {
        level = 3
    }
}
