/*
 * Resets one student's password with a PATCH on a path built from the class id and the student id,
 * and decodes the reply as a Student.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Student

class TeacherStudentPasswordResetRequest : JsonRequest<Student>(), ApiRequest {
    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun setStudent(student: Long) {
        interpolations["student"] = student
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/clazzes/{clazz}/students/{student}/reset_password"
        method = "PATCH"
    }
}
