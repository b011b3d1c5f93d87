/*
 * Sends a POST to start an answer sheet for the test paper in the path. schoolbook_id goes in the
 * query string, not the form body, and the reply is a StudentHomework.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class StartAnswerSheetRequest : JsonRequest<StudentHomework>(), ApiRequest {

  fun setSchoolbookId(schoolbookId: Long) {
    query.putLong("schoolbook_id", schoolbookId)
  }

  fun setTestPaper(testPaper: Long) {
    interpolations["test_paper"] = testPaper
  }

  init {
    this.endpoint = "/v3/teachers/test_papers/{test_paper}/answer_sheets/start"
    this.method = "POST"
  }
}
