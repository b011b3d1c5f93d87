/*
 * Builds a GET for the list of score records under one test paper, whose id fills the {test_paper}
 * placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ScoreRecord

class AnswerSheetHeadsFetch : ListRequestBase<ScoreRecord>(), ApiRequest {
    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun configureGet() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheet_heads"
        method = "GET"
    }
}
