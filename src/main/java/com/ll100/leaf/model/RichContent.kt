/*
 * Holds the raw value text with optional HTML and parsed content nodes.
 */
package com.ll100.leaf.model

class RichContent : BaseModel() {
    var contentHtml: String? = null
    var formattedContent: List<ContentNode> = ArrayList()
    lateinit var value: String
}
