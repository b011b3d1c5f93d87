package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The "result" of a choice evaluation after the bridge page's fix_skegn_choice: the engine's overall
 * score and the index of the reference the speech matched best (null when there was none).
 */
class ChoiceResult : Serializable, Mappable {
  var overall: Double = 0.0
  var choice: Int? = null
  var refText: String? = null

  /**
   * The score judged at the given precision, to two decimals and at most 100; 0 when no reference
   * was chosen.
   */
  fun getOverall(precision: BigDecimal): BigDecimal {
    if (choice == null) return BigDecimal.ZERO
    return BigDecimal(overall).divide(precision, 2, RoundingMode.HALF_UP).min(BigDecimal(100))
  }
}
