/*
 * Group node whose level is fixed at 4 when it is constructed.
 */
package com.ll100.leaf.model

class Heading4Node: GroupNode() {
    init {
        level = 4
    }
}
