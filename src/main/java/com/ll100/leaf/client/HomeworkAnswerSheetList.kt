/*
 * Lists the answer sheets of one homework for a teacher as StudentHomework items, with an optional
 * filter sent as a query parameter.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class HomeworkAnswerSheetList : ListRequestBase<StudentHomework>(), ApiRequest {

    fun setFilter(filter: String) {
        putQueryString("filter", filter)
    }

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun fetch() {
        endpoint = "/v3/teachers/homeworks/{homework}/answer_sheets"
        method = "GET"
    }
}
