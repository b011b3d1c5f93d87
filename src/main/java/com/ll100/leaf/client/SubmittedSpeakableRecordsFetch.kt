/*
 * Builds a GET for the submitted speakable record of one homework, parsed as a single
 * SpeakableRecord rather than a list.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord

class SubmittedSpeakableRecordsFetch : JsonRequest<SpeakableRecord>(), ApiRequest {
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun configureGet() {
        endpoint = "/v3/students/homeworks/{homework}/speakable_records/submitted"
        method = "GET"
    }
}
