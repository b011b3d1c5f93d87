package com.ll100.leaf.model

import java.math.RoundingMode

class WordScore : BaseModel() {
    lateinit var word: String
    lateinit var score: String

    /**
     * Throws NumberFormatException when score is not numeric.
     */
    val doubleScore: Double?
        get() = score.toDouble()

    /**
     * accuracy_rate keeps the scale of score, with at least two places, so "85.50" gives 0.86 and "85" gives 0.85.
     */
    fun tokenHash(): Map<String, Any> {
        return mapOf(
            "word" to this@WordScore.word,
            "accuracy_rate" to this@WordScore.score.toBigDecimal().let { it.divide(100.toBigDecimal(), maxOf(it.scale(), 2), RoundingMode.HALF_EVEN) })
    }
}
