/*
 * Holds a student's homework record with its answer inputs and revision items. From these it
 * derives the collected and wrong question ids, the unrevised items and a processing flag.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

class StudentHomework : ScoreRecord(), EventPropsSource {

	lateinit var createdAt: Date
	var homeworkPaperId: Long = 0

	var pendingQuestionsCount: Int = 0
	var processingQuestionsCount: Int = 0
	var progressDataText: String? = null
	var remark: String? = null
	var responseDate: Date? = null
	var startAt: Date? = null
	var studentId: Long = 0
	var testPaperId: Long = 0
	lateinit var token: String
	lateinit var totalScore: BigDecimal
	var answerInputs = mutableListOf<AnswerInput>()
	var revisionItems = mutableListOf<QuestionAttempt>()

	override var eventProps: MutableMap<String, Any?> = hashMapOf()

	/**
	 * Several inputs can share a question, so distinct keeps each id once, in first-seen order.
	 */
	fun collectedQuestionIds(): List<Long> {
		return answerInputs.filter { it.collected }.map{ it.questionId }.distinct()
	}

	/**
	 * Items in any state other than revised count as unrevised.
	 */
	fun findUnrevisedItems(): List<QuestionAttempt> {
		return revisionItems.filter { it.state != RevisionState.revised }
	}

	/**
	 * True while any question is processing. isProcessed is the negation, so a zero or negative
	 * count reads as processed.
	 */
	val isProcessing: Boolean
		get() {
			return processingQuestionsCount > 0
		}

	val isProcessed: Boolean
		get() {
			return !isProcessing
		}

	fun wrongQuestionIds(): List<Long> {
		return answerInputs.filter { it.state == AnswerState.wrong }.map{ it.questionId }.distinct()
	}

}
