/*
 * Queries the student's coursewares as Courseware2 entries, with each setter adding a query
 * parameter before the GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2

class StudentCoursewaresRequest : ListRequestBase<Courseware2>(), ApiRequest {
    fun setTextbookSchoolbookId(id: Long) {
        putQueryLong("textbook[schoolbook_ids]", id)
    }

    /**
     * A null textbook id adds no textbook_id parameter, so the query goes out without it.
     */
    fun setTextbookId(textbookId: Long?) {
        if (textbookId == null) return
        putQueryLong("textbook_id", textbookId)
    }

    fun setLimit(n: Int) {
        putQueryInteger("limit", n)
    }

    fun configureRequest() {
        endpoint = "/v3/students/coursewares"
        method = "GET"
    }
}
