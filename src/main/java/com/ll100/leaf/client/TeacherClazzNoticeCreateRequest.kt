/*
 * Creates a class notice with a POST that sends the title, content and expiry in the body, and
 * decodes the reply as an ExpirableNotice.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.model.Clazz
import org.joda.time.DateTime

class TeacherClazzNoticeCreateRequest : JsonRequest<ExpirableNotice>(), ApiRequest {
    fun setContent(content: String) {
        putBodyString("content", content)
    }

    fun setExpiredAt(expiredAt: DateTime) {
        putBodyDate("expired_at", expiredAt)
    }

    fun setTitle(title: String) {
        putBodyString("title", title)
    }

    fun setClazz(clazz: Clazz) {
        // Only the class id is taken from the Clazz, for the {clazz} placeholder.
        interpolations["clazz"] = clazz.id
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/clazzes/{clazz}/notices"
        method = "POST"
    }
}
