package com.ll100.leaf.model

import java.io.Serializable

/**
 * One text run of a span. width lists layout classes such as "self-half"; token is the
 * recognition result of a read-aloud word.
 */
class InlineContent : Serializable, Mappable {
    var content: String = ""
    var width: List<String> = mutableListOf()
    var token: TextRecognitionResult? = null
}
