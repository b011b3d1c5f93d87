/*
 * POSTs a new studentship with a student name into one class and decodes the reply as
 * ClassEnrollment.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment

class StudentshipCreate : JsonRequest<ClassEnrollment>(), ApiRequest {

    fun setStudentName(studentName: String) {
        putBodyString("student_name", studentName)
    }

    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun submit() {
        endpoint = "/v3/teachers/clazzes/{clazz}/studentships"
        method = "POST"
    }
}
