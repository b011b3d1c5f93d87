/*
 * Indexes the queried answers by question id, keeping the grouping in questionId after passing it
 * to update.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Grouper
import com.ll100.leaf.model.ListQuery

class AnswerRepository: ListQuery<Answer>() {
  lateinit var questionId: Grouper<Long, Answer>

  override fun collectIds() {
    questionId = source().selectBy(QuestionIdSelector).also { update(it) }
  }
}
