package com.ll100.leaf.model

/**
 * The student's answer to one question input, as it is sent with an answer sheet.
 */
class UserInput : BaseModel() {
  var questionId: Long = 0
  var questionInputId: Long = 0
  var answerText: String? = null
  var answerMatchRate: Int? = null
  var processor: SourceScope? = null
  var details: ReadingSummary? = null
  var rawData: String? = null
  var localAudioUrl: String? = null
  var attachments: MutableList<FileAttachment> = ArrayList()
  var revision: Int? = null
  // Seconds spent on this input.
  var spentTime: Int = 0
}

/**
 * A new answer to the question input.
 */
fun UserInput(input: AnswerInput2): UserInput = UserInput().apply {
  questionId = input.questionId
  questionInputId = input.id
}
