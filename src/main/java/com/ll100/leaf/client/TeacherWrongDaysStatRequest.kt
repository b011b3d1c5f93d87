/*
 * Fetches errorbag record statistics by question category for one studentship and subject, decoded
 * as QuestionCategory entries.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.QuestionCategory

class TeacherWrongDaysStatRequest : ListRequestBase<QuestionCategory>(), ApiRequest {
    fun setLatestWrongDaysIn(land: Int) {
        // The day count land is sent as latest_wrong_days_in.
        putQueryInteger("latest_wrong_days_in", land)
    }

    fun setStudentship(studentship: ClassEnrollment) {
        // Only the ClassEnrollment id is used, for the {studentship} placeholder.
        interpolations["studentship"] = studentship.id
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/studentships/{studentship}/subjects/{subject}/errorbag_records_stat_by_question_categories"
        method = "GET"
    }
}
