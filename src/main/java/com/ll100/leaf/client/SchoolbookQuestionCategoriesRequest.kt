/*
 * Builds a GET listing the question categories of one schoolbook.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook

class SchoolbookQuestionCategoriesRequest: ListRequestBase<QuestionCategory>(), ApiRequest {
  /**
   * Returns the request itself, so further calls such as initRequest can be chained.
   */
  fun setSchoolbook(schoolbook: Schoolbook): SchoolbookQuestionCategoriesRequest {
    interpolations["schoolbook"] = schoolbook.id
    return this
  }
  fun initRequest() {
    endpoint = "/v3/teachers/schoolbooks/{schoolbook}/question_categories"
    method = "GET"
  }
}
