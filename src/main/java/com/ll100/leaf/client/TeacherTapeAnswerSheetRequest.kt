/*
 * Saves a teacher's answer inputs for one answer sheet of a test paper with a PATCH to its tape
 * path, and decodes the reply as a StudentHomework.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.UserInput

class TeacherTapeAnswerSheetRequest : JsonRequest<StudentHomework>(), ApiRequest {
    fun setUserInputs(userInputs: List<UserInput>) {
        // ListParamHelper writes the inputs into body with the key pattern i_%d, the same call the
        // submit request makes.
        ListParamHelper.fillUserInputs(body, userInputs, "i_%d")
    }

    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/tape"
        method = "PATCH"
    }
}
