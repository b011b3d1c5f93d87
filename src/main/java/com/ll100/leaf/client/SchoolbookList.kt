/*
 * Lists a subject's schoolbooks for a student. Grade, semester and an edition[schooling] flag go
 * in as query parameters, and the subject id goes in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook

class SchoolbookList : ListRequestBase<Schoolbook>(), ApiRequest {

    fun setGradeCode(gradeCode: String) {
        putQueryString("grade_code", gradeCode)
    }

    fun setSemester(semester: String) {
        putQueryString("semester", semester)
    }

    fun setSchooling(schooling: Boolean) {
        putQueryBoolean("edition[schooling]", schooling)
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun fetch() {
        endpoint = "/v3/students/subjects/{subject}/schoolbooks"
        method = "GET"
    }
}
