/*
 * Lists the studentships of a class by GET; setClazz takes the raw class id for the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment

class ClazzStudentshipsRequest: ListRequestBase<ClassEnrollment>(), ApiRequest {

    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun prepare() {
        endpoint = "/v3/teachers/clazzes/{clazz}/studentships"
        method = "GET"
    }
}
