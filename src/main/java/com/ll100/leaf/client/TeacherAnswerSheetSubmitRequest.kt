/*
 * Submits a teacher's answer sheet for a test paper with a POST and decodes the reply as a
 * StudentHomework. The test paper and answer sheet ids go into interpolations, while the user
 * inputs, schoolbook id and spent time fill the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.UserInput

class TeacherAnswerSheetSubmitRequest : JsonRequest<StudentHomework>(), ApiRequest {
    fun setUserInputs(userInputs: List<UserInput>) {
        // ListParamHelper writes the inputs straight into body, using the key pattern i_%d.
        ListParamHelper.fillUserInputs(body, userInputs, "i_%d")
    }

    fun setSchoolbook(schoolbook: Schoolbook?) {
        // A null schoolbook leaves schoolbook_id out of the body.
        if (schoolbook == null) return
        putBodyLong("schoolbook_id", schoolbook.id)
    }

    fun setSpentTime(spentTime: Long) {
        putBodyLong("spent_time", spentTime)
    }

    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit"
        method = "POST"
    }
}
