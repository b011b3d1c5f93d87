/*
 * Deletes one studentship from a class with DELETE, with both ids in the path.
 */
package com.ll100.leaf.client

import okhttp3.Response
import java.io.IOException

class StudentshipDeleteRequest : JsonRequest<String>(), ApiRequest {

    fun setClazzId(v: Long) {
        interpolations["clazz_id"] = v
    }

    fun setStudentshipId(v: Long) {
        interpolations["studentship_id"] = v
    }

    fun prepare() {
        endpoint = "/v3/teachers/clazzes/{clazz_id}/studentships/{studentship_id}"
        method = "DELETE"
    }

    @Throws(IOException::class)
    override fun parseBody(response: Response): String? {
        // The reply body is returned as raw text, not parsed as JSON.
        return readBody(response)
    }
}
