/*
 * Lists all provinces as Province entries with a GET that takes no parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Province

class CommonsProvincesRequest : ListRequestBase<Province>(), ApiRequest {
    fun configureRequest() {
        endpoint = "/v3/commons/provinces"
        method = "GET"
    }
}
