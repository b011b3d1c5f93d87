/*
 * Lists the cities of one province as City entries. setProvince stores the province id under the
 * key that matches the {province} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.City
import com.ll100.leaf.model.Province

class CommonsProvinceCitiesRequest : ListRequestBase<City>(), ApiRequest {
    fun setProvince(province: Province) {
        interpolations["province"] = province.id
    }

    fun configureRequest() {
        endpoint = "/v3/commons/provinces/{province}/cities"
        method = "GET"
    }
}
