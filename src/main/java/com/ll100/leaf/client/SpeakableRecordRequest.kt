/*
 * Builds a POST that records a student's reading of a speakable text, sending an audio file,
 * per-entry pronunciation results and the time spent.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.SpeakableRecord
import java.io.File

class SpeakableRecordRequest: JsonRequest<SpeakableRecord>(), ApiRequest {
  fun setAudioFile(audioFile: File) {
    // The file is attached as an upload entry under audio_from_qiniu rather than as a plain field.
    body.addItem(UploadEntry("audio_from_qiniu", audioFile))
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
  fun initRequest() {
    endpoint = "/v3/students/speakable_texts/{speakable_text_id}/records"
    method = "POST"
  }
}
