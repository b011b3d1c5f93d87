/*
 * POSTs a start action for a homework's listening records, taking the id from a Courseware object,
 * and decodes the reply as VideoWatchProgress.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.VideoWatchProgress

class HomeworkListenStart: JsonRequest<VideoWatchProgress>(), ApiRequest {

    fun setHomework(homework: Courseware) {
        interpolations["homework"] = homework.id
    }

    fun prepareStart() {
        endpoint = "/v3/students/homeworks/{homework}/listen_text_records/start"
        method = "POST"
    }
}
