/*
 * GETs the submitted answer sheets of one homework as a StudentHomework; setHomework supplies the
 * id for the {homework} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class HomeworkSubmittedSheetsRequest : JsonRequest<StudentHomework>(), ApiRequest {
  fun setHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun loadSubmitted() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/submitted"
    method = "GET"
  }
}
