/*
 * Builds a GET for one answer sheet's interpretation within a homework; both setters fill the path
 * placeholders named in prepare's endpoint template.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Interpretation

class AnswerSheetInterpretationRequest : JsonRequest<Interpretation>(), ApiRequest {
  fun setAnswerSheet(answerSheet: Long) {
    this.interpolations.put("answer_sheet",  answerSheet)
  }
  fun setHomework(homework: Long) {
    this.interpolations.put("homework",  homework)
  }

  fun prepare() {

    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/interpretation"
    method = "GET"
  }

}
