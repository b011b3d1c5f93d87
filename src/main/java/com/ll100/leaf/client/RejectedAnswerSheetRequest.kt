package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

/**
 * Fetches the rejected answer sheet for {homework}.
 */
class RejectedAnswerSheetRequest: JsonRequest<StudentHomework>(), ApiRequest {

    fun setHomework(v: Long) {
        getPathParams().put("homework", v)
    }

    fun prepare() {
        setPath("/v3/students/homeworks/{homework}/answer_sheets/rejected")
        setMethod("GET")
    }
}
