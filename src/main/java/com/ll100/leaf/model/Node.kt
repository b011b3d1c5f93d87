package com.ll100.leaf.model

import java.io.Serializable

/**
 * Base of both content trees. The "node" tag of the JSON picks the subclass (see JsonCodec); each
 * subclass dispatches accept() to the NodeVisitor method named after it.
 */
abstract class Node : Serializable, Mappable {
    var extra: MediaTiming? = null
    var style: MutableList<String> = mutableListOf()

    abstract fun accept(visitor: NodeVisitor)
}
