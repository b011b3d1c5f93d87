/*
 * Builds a GET of the schoolbook for one teachership, identified in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership

class TeachershipSchoolbookRequest: JsonRequest<Schoolbook>(), ApiRequest {
  fun setTeachershipId(teachershipId: Long) {
    interpolations["teachership"] = teachershipId
  }
  fun setTeachership(teachership: Teachership) {
    // Both setters write the same path key, so whichever runs last decides the teachership.
    interpolations["teachership"] = teachership.id
  }
  fun initRequest() {
    endpoint = "/v3/teachers/teacherships/{teachership}/schoolbook"
    method = "GET"
  }
}
