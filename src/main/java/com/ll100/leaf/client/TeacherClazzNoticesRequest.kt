/*
 * Lists a class's notices from the teacher side as ExpirableNotice entries. applyAvailableFilter
 * adds filter=available to the GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpirableNotice

class TeacherClazzNoticesRequest : ListRequestBase<ExpirableNotice>(), ApiRequest {
    fun applyAvailableFilter() {
        putQueryString("filter", "available")
    }

    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/clazzes/{clazz}/notices"
        method = "GET"
    }
}
