package com.ll100.leaf.model

import java.io.File
import java.math.BigDecimal

/**
 * A scored read-aloud recording: one result per spoken entry.
 */
class SpeakableRecord : BaseModel() {
  var entries: List<PronunciationResult> = ArrayList()
  private var audioUrl: String? = null
  // Fluency, integrity and accuracy ratings (0–100), given only for some speech tests.
  var rateFluency: BigDecimal? = null
  var rateIntegrity: BigDecimal? = null
  var rateAccuracy: BigDecimal? = null
  var accuracy: BigDecimal? = null
  var spentTime: Long? = null
  // The recording kept on the device until it is uploaded; not part of the JSON.
  @Transient var cachedRecordFile: File? = null

  /**
   * The uploaded audio, else the local recording, else "".
   */
  fun audioUrl(): String = audioUrl ?: cachedRecordFile?.toURI()?.toString() ?: ""

  fun hasDimen(): Boolean = rateFluency != null && rateIntegrity != null && rateAccuracy != null
}
