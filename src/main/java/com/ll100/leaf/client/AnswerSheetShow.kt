/*
 * Describes a GET for one answer sheet of a test paper and decodes it as StudentHomework; both ids
 * are needed because the endpoint template has two placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class AnswerSheetShow : JsonRequest<StudentHomework>(), ApiRequest {

    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun fetch() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}"
        method = "GET"
    }

}
