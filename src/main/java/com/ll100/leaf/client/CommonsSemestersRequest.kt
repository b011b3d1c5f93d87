package com.ll100.leaf.client

import com.ll100.leaf.model.Semester

/**
 * Takes no parameters and returns the list of Semester entries.
 */
class CommonsSemestersRequest : ListRequestBase<Semester>(), ApiRequest {
    fun configureRequest() {
        endpoint = "/v3/commons/semesters"
        method = "GET"
    }
}
