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
     * accuracy_rate keeps the scale of score, so "85.50" gives 0.86.
     */
    fun tokenHash(): Map<String, Any> {
        return mapOf(
            "word" to this@WordScore.word,
            "accuracy_rate" to this@WordScore.score.toBigDecimal().divide(100.toBigDecimal(), RoundingMode.HALF_EVEN))
    }
}
