/*
 * Sends a POST for strengthening quizzes on the answer sheet whose id fills the path, and expects
 * an Exam.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam

class StrengthenQuizzesRequest: JsonRequest<Exam>(), ApiRequest {

  fun setAnswerSheetId(answerSheetId: Long) {
    interpolations["answer_sheet_id"] = answerSheetId
  }

  init {
    endpoint = "/v3/students/answer_sheets/{answer_sheet_id}/strengthen_quizzes"
    method = "POST"
  }
}
