/*
 * Lists per-courseware progress stats for a textbook; setTextbook supplies the textbook id for the
 * path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareProgress

class TextbookStatRequest : ListRequestBase<CoursewareProgress>(), ApiRequest {
  fun setTextbook(textbook: Long) {
    this.interpolations.put("textbook",  textbook)
  }

  fun prepare() {

    endpoint = "/v3/students/textbooks/{textbook}/stat_by_coursewares"
    method = "GET"
  }

}
