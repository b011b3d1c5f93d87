/*
 * Key selector that returns a SuitePage's questionId, for grouping pages by question.
 */
package com.ll100.leaf.ui.common.testable

internal object QuestionIdMapper {
    @JvmStatic
    fun toQuestionId(page: SuitePage): Long {
        return page.questionId
    }
}
