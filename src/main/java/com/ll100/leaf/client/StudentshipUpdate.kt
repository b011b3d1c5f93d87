/*
 * Builds a PATCH that changes one student's number within a class. setIds fills both the {clazz}
 * and {studentship} placeholders, so a single call supplies the whole path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment

class StudentshipUpdate : JsonRequest<ClassEnrollment>(), ApiRequest {
    fun setStudentNumber(studentNumber: String) {
        putBodyString("number", studentNumber)
    }
    fun setIds(studentship: Long, clazz: Long) {
        interpolations["studentship"] = studentship
        interpolations["clazz"] = clazz
    }

    fun configurePatch() {
        endpoint = "/v3/teachers/clazzes/{clazz}/studentships/{studentship}"
        method = "PATCH"
    }
}
