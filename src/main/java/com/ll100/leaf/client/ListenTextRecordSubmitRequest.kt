/*
 * Submits a student's listen-text record for a homework, sending finished, played time and spent
 * time as body fields, and returns the updated VideoWatchProgress.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.VideoWatchProgress

class ListenTextRecordSubmitRequest : JsonRequest<VideoWatchProgress>(), ApiRequest {
  fun setFinished(finished: Boolean) {

    putBodyBoolean("finished", finished)
  }

  fun setPlayedTime(playedTime: Double?) {

    putBodyDouble("played_time", playedTime)
  }

  fun setSpentTime(spentTime: Int) {

    putBodyInteger("spent_time", spentTime)
  }

  fun setHomework(homework: Long) {
    this.interpolations.put("homework",  homework)
  }
  fun setListenTextRecord(listenTextRecord: VideoWatchProgress) {
    // Only the record's id fills the {listen_text_record} placeholder.
    this.interpolations.put("listen_text_record",  listenTextRecord.id)
  }

  fun prepare() {

    endpoint = "/v3/students/homeworks/{homework}/listen_text_records/{listen_text_record}/submit"
    method = "POST"
  }

}
