/*
 * Builds a GET for one class's question statistics grouped by textbook, narrowed by schoolbook,
 * subject and optional semester, with the class id placed in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.TextbookUsage

class ClazzStatByTextbooksRequest: ListRequestBase<TextbookUsage>(), ApiRequest {
  fun setSchoolbookId(schoolbookId: Long) {
    putQueryLong("schoolbook_id", schoolbookId)
  }
  fun setSemesterId(semesterId: Long?) {
    // Null becomes an empty semester_id value instead of no parameter.
    putQueryString("semester_id", semesterId?.toString() ?: "")
  }
  fun setSubjectId(subjectId: Long) {
    putQueryLong("subject_id", subjectId)
  }
  fun setClazz(clazz: Clazz) {
    interpolations["clazz"] = clazz.id
  }
  fun initRequest() {
    endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_textbooks"
    method = "GET"
  }
}
