package com.ll100.leaf.model

/**
 * A courseware whose text is read aloud with its recording (RepeatText and SpeechText).
 */
interface FormattedText {
    var formattedContentRaw: String
    var contentHtml: String
    var mediaType: MediaType
    var mediaUrl: String?
}
