/*
 * Builds a GET for one class's question statistics grouped by unit, narrowed by schoolbook,
 * subject and optional semester, with the class id placed in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.UnitStatRecordSet

class ClazzStatByUnitsRequest: ListRequestBase<UnitStatRecordSet>(), ApiRequest {
  fun setSchoolbookId(schoolbookId: Long) {
    putQueryLong("schoolbook_id", schoolbookId)
  }
  fun setSemesterId(semesterId: Long?) {
    // A null semester is still sent, as an empty value.
    putQueryString("semester_id", semesterId?.toString() ?: "")
  }
  fun setSubjectId(subjectId: Long) {
    putQueryLong("subject_id", subjectId)
  }
  fun setClazz(clazz: Clazz) {
    interpolations["clazz"] = clazz.id
  }
  fun initRequest() {
    endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_units"
    method = "GET"
  }
}
