/*
 * POSTs a confirm action for a teacher's homework info, taking the id from the path, and decodes
 * the reply as HomeworkInfo.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkInfo

class HomeworkInfoConfirm: JsonRequest<HomeworkInfo>(), ApiRequest {

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun submit() {
        endpoint = "/v3/teachers/homework_infos/{homework}/confirm"
        method = "POST"
    }
}
