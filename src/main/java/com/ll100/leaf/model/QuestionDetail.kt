/*
 * Bundles a question with its interpretation and an optional suite.
 */
package com.ll100.leaf.model

class QuestionDetail : BaseModel() {

	lateinit var question: Question
	var suite: Suite? = null
	lateinit var interpretation: Interpretation

}
