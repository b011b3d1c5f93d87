/*
 * Question category used as a Heading whose title is its name; pageCachedKey derives a cache key
 * from id.
 */
package com.ll100.leaf.model

class QuestionCategory : BaseModel(), Heading {
	lateinit var group: String
	lateinit var name: String
	var errorbagQuestionsCount: Int = 0

	override val title get() = name

	fun pageCachedKey(): String {
		return "question-category- $id"
	}

	override fun headingType(): String {
		return "QuestionCategory"
	}
}
