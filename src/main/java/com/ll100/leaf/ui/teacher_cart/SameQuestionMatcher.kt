/*
 * Predicate that matches boxes by question id, used to remove every duplicate box.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.model.QuestionDetail

class SameQuestionMatcher(private val questionBox: QuestionDetail) {
    fun isSameQuestion(it: QuestionDetail): Boolean {
        return it.question.id == questionBox.question.id
    }
}
