/*
 * Fetches errorbag statistics grouped by semester, decoded as ErrorbagSemesterStat entries.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ErrorbagSemesterStat
import com.ll100.leaf.model.Subject

class StudentErrorbagStatsBySemestersRequest : ListRequestBase<ErrorbagSemesterStat>(), ApiRequest {
    fun setSubjects(subjects: List<Subject>) {
        // Calls putQueryLong once per subject under the same bracketed key subject_ids[], so an
        // empty list adds nothing.
        for (subject in subjects) {
            putQueryLong("subject_ids[]", subject.id)
        }
    }

    fun configureRequest() {
        endpoint = "/v3/students/errorbag_stats_by_semesters"
        method = "GET"
    }
}
