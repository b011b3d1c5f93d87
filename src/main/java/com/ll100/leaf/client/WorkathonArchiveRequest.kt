/*
 * Archives a workathon by PATCH, with its id in the path.
 */
package com.ll100.leaf.client

import okhttp3.Response
import java.io.IOException

class WorkathonArchiveRequest: JsonRequest<String>(), ApiRequest {

    fun setWorkathon(v: Long) {
        interpolations["workathon"] = v
    }

    fun prepare() {
        endpoint = "/v3/teachers/workathons/{workathon}/archive"
        method = "PATCH"
    }

    @Throws(IOException::class)
    override fun parseBody(response: Response): String? {
        // The reply body comes back as plain text rather than parsed JSON.
        return readBody(response)
    }
}
