package com.ll100.leaf.model

import java.io.Serializable

/**
 * Content converted by the web bridge; extra is the id of the question it belongs to.
 */
class NodeInfo : Serializable, Mappable {
    var formattedContent: List<ContentNode2> = mutableListOf()
    var extra: Long = 0
}
