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
}
