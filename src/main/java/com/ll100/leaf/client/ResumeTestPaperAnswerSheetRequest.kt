/*
 * Resumes a test paper answer sheet by PATCH and reads a StudentHomework back. The test paper and
 * answer sheet ids both fill path placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class ResumeTestPaperAnswerSheetRequest: JsonRequest<StudentHomework>(), ApiRequest {

    fun setAnswerSheet(v: Long) {
        interpolations["answer_sheet"] = v
    }

    fun setTestPaper(v: Long) {
        interpolations["test_paper"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/resume"
        method = "PATCH"
    }
}
