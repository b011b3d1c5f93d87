/*
 * Indexes lists of question and suite details by id, so that answer keys, explanations and media
 * can be looked up for each question or suite. The two lists are filled first, and build() then
 * derives the maps from them. Until build() runs, the lookups that use maps return null or empty
 * results. detailsById and findQuestionDetail scan questionDetails directly, so they work without
 * build().
 */
package com.ll100.leaf.model

class Interpretation: BaseModel() {
	var correctInputs: MutableMap<Long, List<QuestionInput>> = mutableMapOf()
	var questionExplains = mutableMapOf<Long, QuestionExplain>()
	var questionDetailMapping = mutableMapOf<Long, QuestionDetail2>()
	var suiteDetailMapping = mutableMapOf<Long, MediaSource>()

  var questionDetails = mutableListOf<QuestionDetail2>()
	var suiteDetails = mutableListOf<MediaSource>()

	fun detailsById(questions: List<Question>): List<QuestionDetail2> {
		var ids = questions.map { it.id }
		return questionDetails.filter { ids.contains(it.questionId) }
	}

	/**
	 * When two details share a questionId or suiteId, the later entry overwrites the earlier one
	 * in every map. Calling this again adds entries but never clears stale ones.
	 */
	fun build() {
		questionDetails.forEach {
			correctInputs[it.questionId] = it.correctInputs
			var questionExplain = QuestionExplain()
			questionExplain.contentHtml = it.explainContentHtml
			questionExplain.questionId = it.questionId
			questionExplains[it.questionId] = questionExplain
			this.questionDetailMapping[it.questionId] = it
		}

		suiteDetails.forEach {
			suiteDetailMapping[it.suiteId] = it
		}
	}

	fun findCorrectInputs(question: Question): List<QuestionInput> {
		return findCorrectInputs(listOf(question))
	}

	fun findQuestionDetail(questionId: Long): QuestionDetail2? {
		return questionDetails.find { it.questionId == questionId }
	}

	fun findQuestionExplain(question: Question): String {
		return findQuestionExplain(listOf(question))
	}

	/**
	 * Joins the formatted explanation nodes in question order, and a question with no detail adds
	 * no nodes.
	 */
	fun findQuestionExplainNode(questions: List<Question>): List<ContentNode2> {
		return questions.flatMap { question ->
			questionDetailMapping[question.id]?.formattedExplan ?: mutableListOf<ContentNode2>()
		}
	}

	fun findSuiteDetail(suite: Suite): MediaSource? {
		return suiteDetailMapping[suite.id]
	}

	/**
	 * Concatenates answer keys in question order. For example, two known questions with two inputs
	 * each plus one unknown question give four inputs.
	 */
	fun findCorrectInputs(questions: List<Question>): List<QuestionInput> {
		return questions.flatMap { questionDetailMapping[it.id]?.correctInputs ?: mutableListOf<QuestionInput>() }
	}

	/**
	 * Joins explanation HTML with no separator, and an unknown question adds an empty string.
	 */
	fun findQuestionExplain(questions: List<Question>): String {
		return questions.map { questionDetailMapping[it.id]?.explainContentHtml ?: "" }.joinToString("")
	}

	fun findSuiteDetail(playlist: Playlist): MediaSource? {
		// A playlist with no suite yields null.
		return playlist.suite?.let { suiteDetailMapping[it.id] }
	}

	fun findSuiteDetail(suiteId: Long): MediaSource? {
		return suiteDetailMapping[suiteId]
	}

}
