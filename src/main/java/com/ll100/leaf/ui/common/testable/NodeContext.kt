package com.ll100.leaf.ui.common.testable

/**
 * A NodeCursor that also counts, while a question's content is rendered, which input group
 * (groupIndex, one per question input) and which blank within it (inputIndex) come next.
 */
open class NodeContext : NodeCursor() {
    var groupIndex = 0
    var inputIndex = 0
}
