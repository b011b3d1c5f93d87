package com.ll100.leaf.model

class ListenText : Courseware2() {
	/**
	 * Same fields as RepeatText, but this cannot be used as FormattedText.
	 */
	lateinit var contentHtml: String
	lateinit var formattedContentRaw: String
	lateinit var mediaType: MediaType
	var mediaUrl: String? = null
}
