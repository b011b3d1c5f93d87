/*
 * Asks by POST for the quiz that follows the given one, and reads the reply as an Exam.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam

class NextQuizRequest: JsonRequest<Exam>(), ApiRequest {

    fun setQuiz(quizInfo: Exam) {
        interpolations["quiz"] = quizInfo.id
    }

    fun prepare() {
        endpoint = "/v3/students/quizzes/{quiz}/next"
        method = "POST"
    }
}
