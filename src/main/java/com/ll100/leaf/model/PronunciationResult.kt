/*
 * One pronunciation scoring result: score, accuracy, fluency, integrity, recording and origin
 * timing, and per-word details.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class PronunciationResult : BaseModel() {

  /**
   * Score is kept as text, unlike the numeric accuracy, fluency and integrity.
   */
  var score: String? = null

  var accuracy: Double? = null

  var fluency: BigDecimal? = null

  var integrity: BigDecimal? = null

  var recordTime: Double? = null

  var recordDuration: Double? = null

  var originPosition: String? = null

  var originTime: Double? = null

  var originDuration: Double? = null

  var details: List<WordScore>? = null

}
