/*
 * Fetches a class's question statistics grouped by knowledge point by GET. Schoolbook, subject and
 * semester are sent as query filters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.KnowledgeCount
import com.ll100.leaf.model.Clazz

class QuestionStatByKnowledgesRequest: ListRequestBase<KnowledgeCount>(), ApiRequest {

    fun setSchoolbookId(v: Long) {
        putQueryLong("schoolbook_id", v)
    }

    fun setSemesterId(v: Long?) {
        // A null semester is sent as an empty semester_id rather than left out.
        v?.let { putQueryString("semester_id", it.toString()) } ?: putQueryString("semester_id", "")
    }

    fun setSubjectId(v: Long) {
        putQueryLong("subject_id", v)
    }

    fun setClazz(clazz: Clazz) {
        interpolations["clazz"] = clazz.id
    }

    fun prepare() {
        endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_knowledges"
        method = "GET"
    }
}
