/*
 * Holds a suite's content nodes, media URL, media type and optional duration; hide defaults to
 * false.
 */
package com.ll100.leaf.model

class Suite : BaseModel() {
    var formattedContent: List<ContentNode2> = ArrayList()
    var hide: Boolean = false
    var mediaDuration: Float? = null
    lateinit var mediaType: MediaType
    var mediaUrl: String? = null
    lateinit var type: ContentType
}
