/*
 * Submits a student's answers for a quiz by POST. The quiz id goes in the path, and the inputs are
 * written to the body under keys built from the answer_inputs[%d] pattern.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.UserInput

class AnswerSubmitRequest: JsonRequest<Exam>(), ApiRequest {

    fun setAnswerInputs(answerInputs: List<UserInput>) {
        ListParamHelper.fillUserInputs(body, answerInputs, "answer_inputs[%d]")
    }

    fun setQuiz(quizInfo: Exam) {
        interpolations["quiz"] = quizInfo.id
    }

    fun prepare() {
        endpoint = "/v3/students/quizzes/{quiz}/submit"
        method = "POST"
    }
}
