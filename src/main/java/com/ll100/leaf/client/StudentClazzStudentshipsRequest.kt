/*
 * Lists the studentships of one class, decoded as ClassEnrollment entries, with setClazz supplying
 * the id for the {clazz} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment

class StudentClazzStudentshipsRequest : ListRequestBase<ClassEnrollment>(), ApiRequest {
    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun configureRequest() {
        endpoint = "/v3/students/clazzes/{clazz}/studentships"
        method = "GET"
    }
}
