/*
 * Lists the subjects for a grade; setGrade puts the grade code string into the {grade} path
 * placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subject

class GradeSubjectsRequest : ListRequestBase<Subject>(), ApiRequest {
  fun setGrade(gradeCode: String) {
    this.interpolations.put("grade",  gradeCode)
  }

  fun prepare() {

    endpoint = "/v3/students/grades/{grade}/subjects"
    method = "GET"
  }

}
