/*
 * Updates one answer input with a PATCH that carries a comment and a score in the body, and
 * decodes the reply as an AnswerInput. Three ids, for the homework, answer sheet and answer input,
 * fill the nested path placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.utils.DateFormats
import org.apache.commons.math3.fraction.BigFraction

class TeacherAnswerInputRequest : JsonRequest<AnswerInput>(), ApiRequest {
    fun setComment(comment: String?) {
        putBodyString("comment", comment)
    }

    fun setScore(score: BigFraction) {
        // DateFormats.formatScore turns the fraction into text before it goes into the body.
        putBodyString("score", DateFormats.formatScore(score))
    }

    fun setAnswerInput(answerInput: Long) {
        interpolations["answer_input"] = answerInput
    }

    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/homeworks/{homework}/answer_sheets/{answer_sheet}/answer_inputs/{answer_input}"
        method = "PATCH"
    }
}
