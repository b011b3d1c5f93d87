package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

/**
 * A student's answer to one input of a question, as kept on the answer sheet.
 */
class AnswerInput : BaseModel() {
    var questionId: Long = 0
    var questionInputId: Long = 0
    var answerText: String? = null
    var answerAudioUrl: String? = null
    var state: AnswerState = AnswerState.pending
    var attachments: MutableList<FileAttachment> = mutableListOf()
    var score: BigFraction? = null
    var collected: Boolean = false
    var spentTime: Int = 0
    var comment: String? = null
    var details: ReadingSummary? = null
}

/**
 * An answer made from a question input's expected answers, e.g. to show the correct answer;
 * correct picks its state.
 */
fun AnswerInput(input: QuestionInput, correct: Boolean): AnswerInput = AnswerInput().apply {
    questionId = input.questionId
    questionInputId = input.questionInputId
    answerText = input.displayAnswers?.joinToString(" 或 ")
    state = if (correct) AnswerState.correct else AnswerState.wrong
}
