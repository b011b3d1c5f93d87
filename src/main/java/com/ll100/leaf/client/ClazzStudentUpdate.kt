/*
 * PATCHes a student's name within one class and decodes the reply as Student.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Student

class ClazzStudentUpdate : JsonRequest<Student>(), ApiRequest {

    fun setName(name: String) {
        putBodyString("name", name)
    }

    /**
     * Both ids are set together because the endpoint needs the class and student placeholders.
     */
    fun setStudentAndClazz(student: Long, clazz: Long) {
        interpolations["student"] = student
        interpolations["clazz"] = clazz
    }

    fun submit() {
        endpoint = "/v3/teachers/clazzes/{clazz}/students/{student}"
        method = "PATCH"
    }
}
