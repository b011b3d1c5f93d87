/*
 * Courseware whose formatted content, HTML and media fields satisfy the FormattedText interface.
 */
package com.ll100.leaf.model

class RepeatText : Courseware2(), FormattedText {
    override lateinit var formattedContentRaw: String
    override lateinit var contentHtml: String
    override lateinit var mediaType: MediaType
    override var mediaUrl: String? = null
}
