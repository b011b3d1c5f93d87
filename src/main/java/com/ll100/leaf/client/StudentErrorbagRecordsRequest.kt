/*
 * Lists errorbag records as ErrorbagRecord entries, with each filter setter adding a query
 * parameter only when it carries a value.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ErrorbagRecord

class StudentErrorbagRecordsRequest : ListRequestBase<ErrorbagRecord>(), ApiRequest {
    fun setQuestionCategoryIds(questionCategoryIds: List<Long>) {
        // An empty list adds nothing. Otherwise the ids are comma-joined, so [5, 9] becomes
        // question_category_ids=5,9, and the other list setters work the same way.
        if (questionCategoryIds.isEmpty()) return
        val csv = questionCategoryIds.joinToString(separator = ",")
        putQueryString("question_category_ids", csv)
    }

    fun setCoursewareIds(coursewareIds: List<Long>) {
        if (coursewareIds.isEmpty()) return
        val csv = coursewareIds.joinToString(separator = ",")
        putQueryString("courseware_ids", csv)
    }

    fun setOffset(v: Int) {
        // An offset of 0 is left out of the query rather than sent as offset=0.
        if (v == 0) return
        putQueryInteger("offset", v)
    }

    fun setUnitIds(unitIds: List<Long>) {
        if (unitIds.isEmpty()) return
        val csv = unitIds.joinToString(separator = ",")
        putQueryString("unit_ids", csv)
    }

    fun configureRequest() {
        endpoint = "/v3/students/errorbag/records"
        method = "GET"
    }
}
