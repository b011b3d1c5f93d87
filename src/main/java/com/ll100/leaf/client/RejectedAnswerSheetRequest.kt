/*
 * Fetches by GET the rejected answer sheet of a homework, read as a StudentHomework.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class RejectedAnswerSheetRequest: JsonRequest<StudentHomework>(), ApiRequest {

    fun setHomework(v: Long) {
        interpolations["homework"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/rejected"
        method = "GET"
    }
}
