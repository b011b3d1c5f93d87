/*
 * GETs one speakable record under its speakable text, parsed as a SpeakableRecord; both setters
 * are needed so that the endpoint's two placeholders have values.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord

class SpeakableRecordRequest2 : JsonRequest<SpeakableRecord>(), ApiRequest {
  fun setSpeakableText(speakableText: Long) {
    interpolations["speakable_text"] = speakableText
  }

  fun setSpeakableRecord(speakableRecord: Long) {
    interpolations["speakable_record"] = speakableRecord
  }

  fun loadRecord() {
    endpoint = "/v3/students/speakable_texts/{speakable_text}/records/{speakable_record}"
    method = "GET"
  }
}
