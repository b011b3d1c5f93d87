/*
 * Builds a GET for one class's question statistics grouped by schoolbook; the class id fills the
 * {clazz} placeholder in the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolbookCount
import com.ll100.leaf.model.Clazz

class ClazzStatBySchoolbooksRequest: ListRequestBase<SchoolbookCount>(), ApiRequest {
  fun setSemesterId(semesterId: Long?) {
    // A null semester still adds semester_id, with an empty value.
    putQueryString("semester_id", semesterId?.toString() ?: "")
  }
  fun setSubjectId(subjectId: Long) {
    putQueryLong("subject_id", subjectId)
  }
  fun setClazz(clazz: Clazz) {
    interpolations["clazz"] = clazz.id
  }
  fun initRequest() {
    endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_schoolbooks"
    method = "GET"
  }
}
