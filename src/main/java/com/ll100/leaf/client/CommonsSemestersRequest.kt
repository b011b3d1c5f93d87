package com.ll100.leaf.client

import com.ll100.leaf.model.Schedule

/**
 * Takes no parameters and returns the list of Schedule entries.
 */
class CommonsSemestersRequest : ListRequestBase<Schedule>(), ApiRequest {
    fun configureRequest() {
        endpoint = "/v3/commons/semesters"
        method = "GET"
    }
}
