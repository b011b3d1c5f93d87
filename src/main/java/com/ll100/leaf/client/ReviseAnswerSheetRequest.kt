/*
 * Builds a POST that revises a student's answer sheet for a homework; the user inputs go in the
 * body, and the homework and answer sheet ids go into the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.UserInput

class ReviseAnswerSheetRequest: JsonRequest<StudentHomework>(), ApiRequest {
  fun setUserInputs(userInputs: List<UserInput>) {
    // ListParamHelper writes the inputs into the body, using the i_%d key pattern.
    ListParamHelper.fillUserInputs(body, userInputs, "i_%d")
  }
  fun setAnswerSheet(answerSheet: StudentHomework) {
    interpolations["answer_sheet"] = answerSheet.id
  }
  fun setHomework(homework: Courseware) {
    interpolations["homework"] = homework.id
  }
  fun initRequest() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/revise"
    method = "POST"
  }
}
