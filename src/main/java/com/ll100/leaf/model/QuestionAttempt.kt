/*
 * One question attempt with a revision state, answer inputs and a nullable accuracy that defaults
 * to zero.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class QuestionAttempt(
) : BaseModel() {
	var questionId: Long = 0
	lateinit var state: RevisionState
	var accuracy: BigDecimal? = BigDecimal.ZERO
	var answerInputs: List<AnswerInput> = mutableListOf()
}
