/*
 * Lists the teacherships of one class as Teachership entries, with setClazz supplying the {clazz}
 * path id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Teachership

class StudentClazzTeachershipsRequest : ListRequestBase<Teachership>(), ApiRequest {
    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun configureRequest() {
        endpoint = "/v3/students/clazzes/{clazz}/teacherships"
        method = "GET"
    }
}
