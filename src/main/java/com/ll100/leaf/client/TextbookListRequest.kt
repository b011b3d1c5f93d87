/*
 * Sends a GET for the student textbook list, narrowed by a schoolbook_id query parameter when one
 * is set.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook

class TextbookListRequest : ListRequestBase<Textbook>(), ApiRequest {

  init {
    endpoint = "/v3/students/textbooks"
    method = "GET"
  }

  fun setSchoolbookId(schoolbookId: Long) {
    query.putLong("schoolbook_id", schoolbookId)
  }
}
