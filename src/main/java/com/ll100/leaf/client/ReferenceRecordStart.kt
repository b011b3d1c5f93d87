/*
 * POSTs a start action for a homework's reference records, taking the id from a Courseware, and
 * decodes the reply as HomeworkPaperStatus.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaperStatus

class ReferenceRecordStart: JsonRequest<HomeworkPaperStatus>(), ApiRequest {

    fun setHomework(homework: Courseware) {
        interpolations["homework"] = homework.id
    }

    fun submit() {
        endpoint = "/v3/students/homeworks/{homework}/reference_records/start"
        method = "POST"
    }
}
