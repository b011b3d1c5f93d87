/*
 * Builds a GET of a student's error-bag statistics grouped by textbook, for one subject and an
 * optional semester.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolbookTextbooks

class ErrorbagStatByTextbooksRequest: ListRequestBase<SchoolbookTextbooks>(), ApiRequest {
  fun setSemesterAndSubject(semesterId: Long?, subjectId: Long) {
    // A null semester is sent as an empty string.
    putQueryString("semester_id", semesterId?.toString() ?: "")
    putQueryLong("subject_id", subjectId)
  }
  fun initRequest() {
    endpoint = "/v3/students/errorbag/records/stat_by_textbooks"
    method = "GET"
  }
}
