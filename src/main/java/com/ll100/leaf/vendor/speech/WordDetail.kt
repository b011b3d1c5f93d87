package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * One word of the speech engine's result, with its 0..100 score.
 */
class WordDetail : Serializable, Mappable {
  var word: String = ""
  var overall: Double = 0.0

  /**
   * The score judged at the courseware's precision (1 = as scored; 0.94 lets 94 count as 100),
   * as a whole number, e.g. 80 at 0.94 gives "85".
   */
  fun getOverall(precision: BigDecimal): String {
    val score = BigDecimal(overall).divide(precision, 0, RoundingMode.HALF_UP)
    return score.min(BigDecimal(100)).toPlainString()
  }
}
