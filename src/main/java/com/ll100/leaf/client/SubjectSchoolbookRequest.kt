/*
 * GETs one schoolbook under a subject from the teachers' endpoints; setSubject and setSchoolbook
 * fill the endpoint's two placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook

class SubjectSchoolbookRequest : JsonRequest<Schoolbook>(), ApiRequest {
  fun setSchoolbook(schoolbook: Long) {
    interpolations["schoolbook"] = schoolbook
  }

  fun setSubject(subject: Long) {
    interpolations["subject"] = subject
  }

  fun loadSchoolbook() {
    endpoint = "/v3/teachers/subjects/{subject}/schoolbooks/{schoolbook}"
    method = "GET"
  }
}
