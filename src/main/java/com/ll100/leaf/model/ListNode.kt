package com.ll100.leaf.model

/**
 * Base of the ordered ("ol", OrderedListNode) and unordered ("ul", BulletListNode) lists.
 */
abstract class ListNode : ContentNode2() {
    var children: List<ListItemNode> = mutableListOf()
}
