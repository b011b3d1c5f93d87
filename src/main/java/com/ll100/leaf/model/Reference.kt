/*
 * A courseware item with HTML content, raw formatted content, a media type and an optional media
 * URL.
 */
package com.ll100.leaf.model

class Reference : Courseware2() {

    var mediaUrl: String? = null
    lateinit var contentHtml: String
    lateinit var formattedContentRaw: String
    lateinit var mediaType: MediaType
}
