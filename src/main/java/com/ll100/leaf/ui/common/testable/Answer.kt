/*
 * Holds one answer to a question input, built either from a stored AnswerInput, which copies every
 * field, or from fresh UserInput, which starts pending with no score, not collected, zero spent
 * time and no comment.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.FileAttachment
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.ReadingSummary
import com.ll100.leaf.model.UserInput
import org.apache.commons.math3.fraction.BigFraction

class Answer : Mappable {
  var questionId: Long = 0
  var questionInputId: Long = 0
  var answerText: String? = null
  /**
   * Has no default value, so each constructor must assign it.
   */
  var state: AnswerState
  var attachments = mutableListOf<FileAttachment>()
  var score: BigFraction? = null
  var collected: Boolean = false
  var spentTime: Int = 0
  var comment: String? = null
  var details: ReadingSummary? = null

  constructor(answerInput: AnswerInput) {
    this.questionId = answerInput.questionId
    this.questionInputId = answerInput.questionInputId
    this.answerText = answerInput.answerText
    this.state = answerInput.state
    // Assigns the same list object that answerInput holds, so changes made through either are seen
    // by both.
    this.attachments = answerInput.attachments
    this.score = answerInput.score
    this.collected = answerInput.collected
    this.spentTime = answerInput.spentTime
    this.comment = answerInput.comment
    this.details = answerInput.details
  }

  constructor(userInput: UserInput) {
    this.questionId = userInput.questionId
    this.questionInputId = userInput.questionInputId
    this.answerText = userInput.answerText
    this.state = AnswerState.pending
    this.attachments = userInput.attachments
    this.details = userInput.details
  }
}
