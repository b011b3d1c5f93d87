package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

/**
 * One input of a question. weight sets its share of the question's score; size names the blank
 * width and keyboard the input method; evaluationAnswers are the texts a spoken answer is scored
 * against.
 */
class AnswerInput2 : BaseModel() {
    var questionId: Long = 0
    var weight: BigFraction = BigFraction.ONE
    var keyboard: String? = null
    var size: String? = null
    var evaluationAnswers: List<String>? = null
}
