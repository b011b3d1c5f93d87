package com.ll100.leaf.client

import com.ll100.leaf.model.Teachership

/**
 * Lists teacherships for the class set in {clazz}.
 */
class ClazzTeachershipsRequest: ListRequestBase<Teachership>(), ApiRequest {

    fun setClazz(v: Long) {
        getPathParams().put("clazz", v)
    }

    fun prepare() {
        setPath("/v3/teachers/clazzes/{clazz}/teacherships")
        setMethod("GET")
    }
}
