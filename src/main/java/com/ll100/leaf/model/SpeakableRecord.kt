package com.ll100.leaf.model

/**
 * A scored read-aloud recording: one result per spoken entry.
 */
class SpeakableRecord : BaseModel() {
  var entries: List<PronunciationResult> = ArrayList()
}
