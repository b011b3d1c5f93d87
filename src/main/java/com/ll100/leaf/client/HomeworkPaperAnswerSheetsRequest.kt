/*
 * Fetches the submitted answer sheets of one homework paper, decoded as a single StudentHomework
 * object rather than a list.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class HomeworkPaperAnswerSheetsRequest : JsonRequest<StudentHomework>(), ApiRequest {
  fun setHomeworkPaper(homeworkPaper: Long) {
    this.interpolations.put("homework_paper",  homeworkPaper)
  }

  fun prepare() {

    endpoint = "/v3/teachers/homework_papers/{homework_paper}/answer_sheets/submitted"
    method = "GET"
  }

}
