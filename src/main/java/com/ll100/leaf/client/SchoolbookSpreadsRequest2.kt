/*
 * Lists the spreads of a schoolbook by GET; the schoolbook id goes in the path and the position
 * string in the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Spread

class SchoolbookSpreadsRequest2: ListRequestBase<Spread>(), ApiRequest {

    fun setPosition(position: String) {
        putQueryString("position", position)
    }

    fun setSchoolbookId(v: Long) {
        interpolations["schoolbook"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/schoolbooks/{schoolbook}/spreads"
        method = "GET"
    }
}
