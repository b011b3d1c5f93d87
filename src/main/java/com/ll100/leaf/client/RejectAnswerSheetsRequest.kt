/*
 * Builds a PATCH that rejects several answer sheets of one homework, with an optional remark, and
 * returns the raw response body as a string.
 */
package com.ll100.leaf.client

import okhttp3.Response

class RejectAnswerSheetsRequest: JsonRequest<String>(), ApiRequest {
  fun setAnswerSheetIds(ids: List<Long>) {
    // Ids repeat under one answer_sheet_ids[] key; an empty list sends none.
    for (id in ids) {
      putBodyLong("answer_sheet_ids[]", id)
    }
  }
  fun setRemark(remark: String?) {
    putBodyString("remark", remark)
  }
  fun setHomeworkId(homeworkId: Long) {
    interpolations["homework"] = homeworkId
  }
  fun initRequest() {
    endpoint = "/v3/teachers/homeworks/{homework}/answer_sheets/reject"
    method = "PATCH"
  }
  override fun parseBody(response: Response): String {
    return readBody(response)
  }
}
