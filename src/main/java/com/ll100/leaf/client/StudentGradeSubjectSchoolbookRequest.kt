/*
 * Fetches the student's own Schoolbook for one grade and subject. setGrade and setSubject fill the
 * {grade} and {subject} placeholders of the GET path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook

class StudentGradeSubjectSchoolbookRequest : JsonRequest<Schoolbook>(), ApiRequest {
    fun setGrade(grade: Long) {
        interpolations["grade"] = grade
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun configureRequest() {
        endpoint = "/v3/students/grades/{grade}/subjects/{subject}/my_schoolbook"
        method = "GET"
    }
}
