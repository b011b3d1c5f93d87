/*
 * Fetches a page of a teacher's workathon info by GET, with the cursor, filter and limit sent in
 * the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.WorkathonInfo

class WorkathonInfosPaginationRequest: JsonRequest<WorkathonInfo>(), ApiRequest {

    fun setBeforeRowId(beforeRowId: String?) {
        // Only a non-null row id adds before_row_id to the query.
        if (beforeRowId != null) {
            putQueryString("before_row_id", beforeRowId)
        }
    }

    fun setFilter(filter: String?) {
        putQueryString("filter", filter)
    }

    fun setLimit(limit: Int?) {
        putQueryString("limit", limit.toString())
    }

    fun prepare() {
        endpoint = "/v3/teachers/workathon_infos_pagination"
        method = "GET"
    }
}
