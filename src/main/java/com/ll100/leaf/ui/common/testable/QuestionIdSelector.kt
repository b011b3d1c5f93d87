/*
 * Key function that picks an answer's question id for grouping.
 */
package com.ll100.leaf.ui.common.testable

object QuestionIdSelector : Function1<Answer, Long> {
  override fun invoke(answer: Answer): Long {
    return answer.questionId
  }
}
