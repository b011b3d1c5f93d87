/*
 * One sentence's overall score plus per-word details, read by ItemResult and PcmRecording.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable

class SentenceResult: Serializable, Mappable {
  var overall: Double = 0.toDouble()
  var details: List<WordDetail> = ArrayList()
}
