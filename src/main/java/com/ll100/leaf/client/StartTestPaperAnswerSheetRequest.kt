/*
 * Starts an answer sheet for a test paper by POST and reads a StudentHomework back. The schoolbook
 * id goes in the query, not the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class StartTestPaperAnswerSheetRequest: JsonRequest<StudentHomework>(), ApiRequest {

    fun setSchoolbookId(v: Long) {
        putQueryLong("schoolbook_id", v)
    }
    fun setTestPaper(v: Long) {
        interpolations["test_paper"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/start"
        method = "POST"
    }
}
