/*
 * Lists the teacherships of a class by GET, with the class id put into the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Teachership

class ClazzTeachershipsRequest: ListRequestBase<Teachership>(), ApiRequest {

    fun setClazz(v: Long) {
        interpolations["clazz"] = v
    }

    fun prepare() {
        endpoint = "/v3/teachers/clazzes/{clazz}/teacherships"
        method = "GET"
    }
}
