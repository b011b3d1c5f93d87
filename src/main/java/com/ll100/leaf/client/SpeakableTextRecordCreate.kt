/*
 * Builds a POST of a recording for a speakable text under the teacher path. Apart from the path
 * and its {speakable_text_id} key, the body is filled as in SpeakableRecordCreate: an audio
 * upload, entries through ListParamHelper.fillEntries, and the spent time.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.SpeakableRecord
import java.io.File

class SpeakableTextRecordCreate : JsonRequest<SpeakableRecord>(), ApiRequest {
    fun setAudioFile(file: File) {
        body.addItem(UploadEntry("audio_from_qiniu", file))
    }
    fun setSpeakableEntries(speakableEntries: List<PronunciationResult>) {
        ListParamHelper.fillEntries(body, speakableEntries)
    }
    fun setSpentTime(spentTime: Int) {
        putBodyInteger("spent_time", spentTime)
    }
    fun setSpeakableTextId(speakableTextId: Long) {
        interpolations["speakable_text_id"] = speakableTextId
    }


    fun configurePost() {
        endpoint = "/v3/teachers/speakable_texts/{speakable_text_id}/records"
        method = "POST"
    }
}
