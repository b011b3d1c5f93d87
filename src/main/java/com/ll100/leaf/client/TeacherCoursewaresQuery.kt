/*
 * Builds a GET of teacher coursewares filtered by schoolbook, textbook, tags, type and a free
 * filter string, with a page size; the results come back as a list.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook

class TeacherCoursewaresQuery: ListRequestBase<Courseware2>(), ApiRequest {
  fun setFilter(filter: String) {
    putQueryString("filter", filter)
  }
  fun setSchoolbookId(schoolbookId: Long) {
    putQueryLong("textbook[schoolbook_id]", schoolbookId)
  }
  fun setTagList(tagList: List<String>?) {
    // A null tag list adds nothing; otherwise each tag repeats under tag_list[].
    tagList?.let {
      for (tag in it) {
        putQueryString("tag_list[]", tag)
      }
    }
  }
  fun setType(type: String) {
    putQueryString("type", type)
  }
  fun setTextbookId(textbookId: Long?) {
    textbookId?.let {
      putQueryLong("textbook_id", it)
    }
  }
  fun setTextbookIds(textbooks: List<Textbook>) {
    // Sends repeated textbook_id[] entries, a different key from the single textbook_id sent by
    // setTextbookId, and both can be set on one request.
    for (textbook in textbooks) {
      putQueryLong("textbook_id[]", textbook.id)
    }
  }
  fun setLimit(limit: Int) {
    putQueryInteger("limit", limit)
  }
  fun initRequest() {
    endpoint = "/v3/teachers/coursewares"
    method = "GET"
  }
}
