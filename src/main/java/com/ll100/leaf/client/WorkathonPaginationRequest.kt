/*
 * Requests one page of workathon entries with a GET on the students side, decoded as a
 * Workathoner.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Workathoner

class WorkathonPaginationRequest : JsonRequest<Workathoner>(), ApiRequest {

    fun setBeforeRowId(beforeRowId: String?) {
        // A null beforeRowId adds no before_row_id, just as a null subject id adds no
        // workathon[subject_id].
        if (beforeRowId != null) {
            putQueryString("before_row_id", beforeRowId)
        }
    }

    fun setFilter(filter: String?) {
        putQueryString("filter", filter)
    }

    fun setLimit(limit: Int?) {
        putQueryString("limit", "$limit")
    }

    fun setSubjectId(subjectId: Long?) {
        if (subjectId == null) return
        putQueryLong("workathon[subject_id]", subjectId)
    }

    fun configureRequest() {
        endpoint = "/v3/students/workathoners_pagination"
        method = "GET"
    }
}
