/*
 * Per-question state: the question, its score, the student's answer inputs, attempts, an audio
 * player, an optional explanation and visible/answered flags.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAttempt
import com.ll100.leaf.model.QuestionDetail2
import com.ll100.leaf.utils.AudioPlayer

import org.apache.commons.math3.fraction.BigFraction

class QuestionState : AudioSourceFactory {
  lateinit var question: Question
  lateinit var questionScore: BigFraction

  var inputs : MutableList<AnswerInput> = mutableListOf()
  var elements : MutableList<QuestionAttempt> = mutableListOf()
  var tracker = AudioPlayer()
  var explanation : QuestionDetail2? = null
  var visible: Boolean = true
  var answered: Boolean = false // 是否已经作答

  /**
   * Finds the first input whose questionInputId equals id and wraps it in an Answer. Returns null
   * when no input matches.
   */
  override fun create(id: Long): Answer? {
    return inputs
      .firstOrNull { it.questionInputId == id }
      ?.let { Answer(it) }
  }
}
