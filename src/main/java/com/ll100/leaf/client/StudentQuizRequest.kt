/*
 * Fetches one quiz, decoded as an Exam, with setQuiz filling the {quiz} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam

class StudentQuizRequest : JsonRequest<Exam>(), ApiRequest {
    fun setQuiz(quiz: Long) {
        interpolations["quiz"] = quiz
    }

    fun configureRequest() {
        endpoint = "/v3/students/quizzes/{quiz}"
        method = "GET"
    }
}
