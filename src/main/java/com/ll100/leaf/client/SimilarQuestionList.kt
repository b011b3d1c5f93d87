/*
 * Lists questions similar to a given question from the teacher's question store, scoped by
 * schoolbook, with ids to leave out.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.Question

class SimilarQuestionList : ListRequestBase<QuestionDetail>(), ApiRequest {

    fun setSchoolbookId(schoolbookId: Long) {
        putQueryLong("schoolbook_id", schoolbookId)
    }
    /**
     * Adds one without_id[] entry per id, so an empty list adds none.
     */
    fun setWithoutIds(questionIds: List<Long>) {
        for (questionId in questionIds) {
            putQueryLong("without_id[]", questionId)
        }
    }
    fun setQuestion(question: Question) {
        interpolations["id"] = question.id
    }
    fun fetch() {
        endpoint = "/v3/teachers/storehouse/question_boxes/{id}/similar_list"
        method = "GET"
    }
}
