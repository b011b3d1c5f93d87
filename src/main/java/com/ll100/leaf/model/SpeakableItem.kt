package com.ll100.leaf.model

import java.io.Serializable

/**
 * One read-aloud item of a speakable text, built from a MediaTiming marker: its position, where it
 * starts in the audio and how long it lasts (seconds), the recognised tokens and their text.
 */
class SpeakableItem : Serializable {
    lateinit var position: String
    var time: Double? = null
    var duration: Double? = null
    var infos: List<TextRecognitionResult> = ArrayList()
    var content: String? = null
}
