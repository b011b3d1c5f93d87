/*
 * POSTs the submit for one reference record, with the time spent in the body. The record id comes
 * from a HomeworkPaperStatus, the type ReferenceRecordStart decodes, and the homework id fills the
 * other placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaperStatus

class ReferenceRecordSubmit : JsonRequest<HomeworkPaperStatus>(), ApiRequest {

    fun setSpentTime(spentTime: Int) {
        putBodyInteger("spent_time", spentTime)
    }
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }
    fun setReferenceRecord(referenceRecord: HomeworkPaperStatus) {
        interpolations["reference_record"] = referenceRecord.id
    }
    fun submit() {
        endpoint = "/v3/students/homeworks/{homework}/reference_records/{reference_record}/submit"
        method = "POST"
    }
}
