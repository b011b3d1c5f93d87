/*
 * Builds a DELETE for one question stat record, taking both the class id and the record id from
 * the record itself.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionStatistic
import okhttp3.Response

class DeleteQuestionStatRecordRequest: JsonRequest<String>(), ApiRequest {
  fun setStatRecord(statRecord: QuestionStatistic) {
    interpolations["clazz"] = statRecord.clazzId
    interpolations["question_stat_record_id"] = statRecord.id
  }
  fun initRequest() {
    endpoint = "/v3/teachers/{clazz}/question_stat_records/{question_stat_record_id}"
    method = "DELETE"
  }
  /**
   * The raw response body is returned as text, not decoded.
   */
  override fun parseBody(response: Response): String {
    return readBody(response)
  }
}
