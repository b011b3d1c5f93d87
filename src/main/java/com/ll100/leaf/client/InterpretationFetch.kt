/*
 * Builds a GET for the interpretation of one answer sheet of one test paper, whose ids fill the
 * path's {test_paper} and {answer_sheet} placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Interpretation

class InterpretationFetch : JsonRequest<Interpretation>(), ApiRequest {
    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun configureGet() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/interpretation"
        method = "GET"
    }
}
