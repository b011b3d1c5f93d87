/*
 * Sends a GET for the schoolbooks of a subject placed in the path, filtered in the query by grade
 * code, semester and the edition[schooling] flag.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook

class SchoolbookSubjectRequest : ListRequestBase<Schoolbook>(), ApiRequest {

  fun setSubject(subject: Long) {
    interpolations["subject"] = subject
  }

  fun setGradeCode(gradeCode: String) {
    putQueryString("grade_code", gradeCode)
  }

  fun setSemester(semester: String) {
    putQueryString("semester", semester)
  }

  fun setSchooling(schooling: Boolean) {
    // Unlike the other filters, this one writes to query directly instead of going through a
    // putQuery helper.
    query.putBoolean("edition[schooling]", schooling)
  }

  init {
    endpoint = "/v3/teachers/subjects/{subject}/schoolbooks"
    method = "GET"
  }
}
