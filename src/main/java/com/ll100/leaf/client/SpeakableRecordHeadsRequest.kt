/*
 * GETs the list of record heads for one speakable text; ListRequestBase makes the reply parse as
 * an ArrayList.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecordHead

class SpeakableRecordHeadsRequest : ListRequestBase<SpeakableRecordHead>(), ApiRequest {
  fun setSpeakableText(speakableText: Long) {
    interpolations["speakable_text"] = speakableText
  }

  fun loadRecordHeads() {
    endpoint = "/v3/students/speakable_texts/{speakable_text}/speakable_record_heads"
    method = "GET"
  }
}
