/*
 * Holds FormattedText's fields; the three lateinit ones throw if read unset, mediaUrl starts null.
 */
package com.ll100.leaf.model

/**
 * The read-aloud courseware ("SpeechText").
 */
class SpeechText : Courseware2(), FormattedText {
    override lateinit var formattedContentRaw: String
    override lateinit var contentHtml: String
    override lateinit var mediaType: MediaType
    override var mediaUrl: String? = null
}
