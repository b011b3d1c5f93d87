package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The "result" of an open-question evaluation.
 */
class OpenOverallResult : Serializable, Mappable {
  var overall: Double = 0.0
  var recognition: String? = null

  /**
   * The score judged at the given precision, to two decimals and at most 100.
   */
  fun getOverall(precision: BigDecimal): BigDecimal {
    return BigDecimal(overall).divide(precision, 2, RoundingMode.HALF_UP).min(BigDecimal(100))
  }
}
