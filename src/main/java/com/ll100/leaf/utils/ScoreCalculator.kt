package com.ll100.leaf.utils

import com.ll100.leaf.model.ScoreType
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Turns an accuracy (0–100) into the result a courseware's ScoreType shows: a value and an
 * optional suffix, e.g. ("86", null) for percent, ("B", "+") for shanghai_rank.
 */
object ScoreCalculator {
  private val rankSteps = listOf(85 to "A", 70 to "B", 60 to "C")
  private val shanghaiSteps = listOf(95 to ("A" to "+"), 85 to ("A" to null), 80 to ("B" to "+"), 70 to ("B" to null),
    65 to ("C" to "+"), 60 to ("C" to null))

  /**
   * A null accuracy has no result: ("-", null).
   */
  fun convertScore(accuracy: BigDecimal?, standard: ScoreType): Pair<String, String?> {
    accuracy ?: return "-" to null
    return when (standard) {
      ScoreType.percent -> accuracy.setScale(0, RoundingMode.HALF_UP).toPlainString() to null
      ScoreType.rank -> (rankSteps.firstOrNull { accuracy >= BigDecimal(it.first) }?.second ?: "D") to null
      ScoreType.shanghai_rank -> shanghaiSteps.firstOrNull { accuracy >= BigDecimal(it.first) }?.second ?: ("D" to null)
    }
  }

  fun displayText(standard: ScoreType, result: Pair<String, String?>): String {
    val text = result.first + (result.second ?: "")
    return if (standard == ScoreType.percent && result.first != "-") "${text}分" else text
  }

  /**
   * score / total as a ratio with 4 decimals; 0 when total is 0.
   */
  fun calculate(score: BigDecimal, total: BigDecimal): BigDecimal {
    if (total.signum() == 0) {
      return BigDecimal.ZERO
    }
    return score.divide(total, 4, RoundingMode.HALF_UP)
  }

  /**
   * The school stage of a grade code ("grade01".."grade12"): 1 primary, 2 junior, 3 senior.
   * Unknown codes count as junior.
   */
  fun gradeLevel(gradeCode: String?): Int {
    val grade = gradeCode?.removePrefix("grade")?.toIntOrNull() ?: return 2
    return when {
      grade <= 6 -> 1
      grade <= 9 -> 2
      else -> 3
    }
  }
}
