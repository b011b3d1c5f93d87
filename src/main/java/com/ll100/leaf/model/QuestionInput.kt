/*
 * One answer input of a question, with a keyboard, optional size, display answers and an exact
 * BigFraction weight.
 */
package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

class QuestionInput : BaseModel() {
	var questionId: Long = 0
	var questionInputId: Long = 0
	lateinit var inputName: String
	lateinit var weight: BigFraction
	var displayAnswers: List<String>? = mutableListOf()
	lateinit var keyboard: String
	var size: String? = null
}
