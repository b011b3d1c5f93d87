/*
 * Builds a POST grading one homework question: the homework and question ids fill the path, and
 * each answer input adds id, score and comment fields to the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.BatchResult

class HomeworkQuestionCheck : JsonRequest<BatchResult>(), ApiRequest {
    fun setAnswerInputs(answerInputs: Collection<AnswerInput>) {
        // Index i numbers the inputs from 0 in iteration order, so two inputs write keys [0][...]
        // and [1][...], and an empty collection writes nothing.
        var i = 0
        for (b in answerInputs) {
            putBodyLong("unchecked_answer_inputs_attributes[$i][id]", b.id)
            putBodyDouble("unchecked_answer_inputs_attributes[$i][score]", if (b.score == null) null else b.score!!.toDouble())
            putBodyString("unchecked_answer_inputs_attributes[$i][comment]", b.comment)
            i++
        }
    }
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }
    fun setQuestion(question: Long) {
        interpolations["question"] = question
    }


    fun configurePost() {
        endpoint = "/v3/teachers/homeworks/{homework}/questions/{question}/check"
        method = "POST"
    }
}
