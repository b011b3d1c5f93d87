/*
 * Lists rankings for one studentship in one subject, with an optional limit; the studentship id is
 * read from a ClassEnrollment object.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Ranking

class StudentshipRankingList : ListRequestBase<Ranking>(), ApiRequest {

    fun setLimit(limit: Int) {
        putQueryInteger("limit", limit)
    }
    fun setStudentship(studentship: ClassEnrollment) {
        interpolations["studentship"] = studentship.id
    }
    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }
    fun fetch() {
        endpoint = "/v3/teachers/studentships/{studentship}/subjects/{subject}/rankings"
        method = "GET"
    }
}
