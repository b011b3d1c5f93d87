/*
 * Creates an exportation with a POST whose filters are all query parameters, and decodes the reply
 * as an Exportation.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exportation
import com.ll100.leaf.model.Semester

class StudentExportationRequest : JsonRequest<Exportation>(), ApiRequest {
    fun setQuestionCategoryId(questionCategoryId: Long?) {
        // Each nullable id setter here leaves its parameter out entirely when given null.
        if (questionCategoryId == null) return
        putQueryLong("question_category_id", questionCategoryId)
    }

    fun setCoursewareId(coursewareId: Long?) {
        if (coursewareId == null) return
        putQueryLong("courseware_id", coursewareId)
    }

    fun setSemesterId(semester: Semester?) {
        // Unlike the other setters, a null semester still sends semester_id, as an empty string; a
        // semester with id 3 gives "3".
        val v = semester?.id?.let { "$it" } ?: ""
        putQueryString("semester_id", v)
    }

    fun setUnitId(unitId: Long?) {
        if (unitId == null) return
        putQueryLong("unit_id", unitId)
    }

    fun configureRequest() {
        endpoint = "/v3/students/exportations"
        method = "POST"
    }
}
