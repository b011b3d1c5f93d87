/*
 * Fetches question details for the chosen ids as QuestionDetail entries.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionDetail

class TeacherQuestionBoxesRequest : ListRequestBase<QuestionDetail>(), ApiRequest {
    fun setQuestionIds(questionIds: List<Long>) {
        // Each id is added separately under question[id][], so [4, 8] means two putQueryLong calls
        // with that key.
        for (it in questionIds) {
            putQueryLong("question[id][]", it)
        }
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/storehouse/question_boxes"
        method = "GET"
    }
}
