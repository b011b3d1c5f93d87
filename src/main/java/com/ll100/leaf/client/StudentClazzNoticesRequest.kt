/*
 * Lists the notices of one class as ExpirableNotice entries. setClazz fills the {clazz} path
 * placeholder, and applyAvailableFilter can narrow the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpirableNotice

class StudentClazzNoticesRequest : ListRequestBase<ExpirableNotice>(), ApiRequest {
    /**
     * Sends `filter=available`.
     */
    fun applyAvailableFilter() {
        putQueryString("filter", "available")
    }

    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun configureRequest() {
        endpoint = "/v3/students/clazzes/{clazz}/notices"
        method = "GET"
    }
}
