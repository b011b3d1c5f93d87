package com.ll100.leaf.model

/**
 * One wrong question in the student's error bag.
 */
class ErrorbagRecord : BaseModel() {
  lateinit var question: Question
  var questionSuite: Suite? = null
  lateinit var interpretation: Interpretation
  var answerInputs: List<AnswerInput> = ArrayList()
}
