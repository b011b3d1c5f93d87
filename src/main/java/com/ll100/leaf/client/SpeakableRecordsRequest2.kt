/*
 * Sends a GET for the submitted speakable records of one homework paper, whose id fills
 * {homework_paper}; the reply is parsed as a single SpeakableRecord.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord

class SpeakableRecordsRequest2 : JsonRequest<SpeakableRecord>(), ApiRequest {

  fun setHomeworkPaper(id: Long) {
    interpolations["homework_paper"] = id
  }

  init {
    this.endpoint = "/v3/teachers/homework_papers/{homework_paper}/speakable_records/submitted"
    this.method = "GET"
  }
}
