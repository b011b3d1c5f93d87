/*
 * Carries the fields of a question template and turns them into a Question through toQuestion.
 * That method builds a fresh Question and assigns each listed field straight across. Lists such as
 * inputs, options and formattedContent are handed over as they are, not rebuilt here. No field is
 * transformed or checked on the way.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

open class QuestionTemplate: Mappable {
  var answerTimeout: Int? = null
  var beginMediaDuration: BigDecimal? = null
  var beginMediaUrl: String? = null
  /**
   * category and type must both be set before toQuestion runs, because it reads both. Otherwise it
   * throws UninitializedPropertyAccessException.
   */
  lateinit var category: QuestionCategory
  var collectRate: BigDecimal? = null
  var contentAccessibility: String? = null
  var finishMediaDuration: BigDecimal? = null
  var finishMediaUrl: String? = null
  var formattedContentRaw: String = ""
  var formattedContent: List<ContentNode2> = mutableListOf<ContentNode2>()
  var formattedSolution: List<ContentNode2>? = null
  var hideNo: Boolean = false
  var id: Long = 0
  var inputs: List<AnswerInput2> = mutableListOf<AnswerInput2>()
  var keypoints: List<KeypointWeight>? = null
  var maxAttachmentsCount: Int = 0
  var options: List<RichContent> = mutableListOf<RichContent>()
  var recordingBeginBeep: String? = null
  var scoreRule: ScoreRule? = null
  var suiteId: Long? = null
  var suitePosition: String? = null
  lateinit var type: QuestionType
  var waitingTime: BigDecimal? = null
  var manualCheck: Boolean = false
  var shengtongOpenType: Int = 0

  /**
   * Each call returns a new Question. formattedContentRaw and formattedContent are copied
   * separately, and neither is derived from the other here.
   */
  fun toQuestion(): Question {
    var question = Question()
    question.id = this.id
    question.type = this.type
    question.formattedContentRaw = this.formattedContentRaw
    question.formattedContent = this.formattedContent
    question.formattedSolution = this.formattedSolution
    question.suiteId = this.suiteId
    question.suitePosition = this.suitePosition
    question.recordingBeginBeep = this.recordingBeginBeep
    question.contentAccessibility = this.contentAccessibility
    question.hideNo = this.hideNo
    question.scoreRule = this.scoreRule
    question.maxAttachmentsCount = this.maxAttachmentsCount
    question.answerTimeout = this.answerTimeout
    question.beginMediaDuration = this.beginMediaDuration
    question.beginMediaUrl = this.beginMediaUrl
    question.finishMediaDuration = this.finishMediaDuration
    question.finishMediaUrl = this.finishMediaUrl
    question.waitingTime = this.waitingTime
    question.manualCheck = this.manualCheck

    question.category = this.category

    question.inputs = this.inputs
    question.options = this.options
    question.collectRate = this.collectRate
    question.shengtongOpenType = this.shengtongOpenType
    question.keypoints = this.keypoints
    return question
  }
}
