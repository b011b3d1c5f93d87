/*
 * Replaces a class notice with a PUT to the path named by both the class id and the notice id. It
 * sends the same title, content and expiry body fields as the create request and decodes an
 * ExpirableNotice.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpirableNotice
import org.joda.time.DateTime

class TeacherClazzNoticeUpdateRequest : JsonRequest<ExpirableNotice>(), ApiRequest {
    fun setContent(content: String) {
        putBodyString("content", content)
    }

    fun setExpiredAt(expiredAt: DateTime) {
        putBodyDate("expired_at", expiredAt)
    }

    fun setTitle(title: String) {
        putBodyString("title", title)
    }

    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }

    fun setNotice(notice: Long) {
        interpolations["notice"] = notice
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/clazzes/{clazz}/notices/{notice}"
        method = "PUT"
    }
}
