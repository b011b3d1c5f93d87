/*
 * Builds a POST of a spoken recording for a homework. The audio file is an upload entry, and the
 * same body also holds the scored entries, flattened by ListParamHelper.fillEntries, and the spent
 * time.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.SpeakableRecord
import java.io.File

class SpeakableRecordCreate : JsonRequest<SpeakableRecord>(), ApiRequest {
    fun setAudioFile(file: File) {
        body.addItem(UploadEntry("audio_from_qiniu", file))
    }
    fun setSpeakableEntries(speakableEntries: List<PronunciationResult>) {
        ListParamHelper.fillEntries(body, speakableEntries)
    }
    fun setSpentTime(spentTime: Int) {
        putBodyInteger("spent_time", spentTime)
    }
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }


    fun configurePost() {
        endpoint = "/v3/students/homeworks/{homework}/speakable_records"
        method = "POST"
    }
}
