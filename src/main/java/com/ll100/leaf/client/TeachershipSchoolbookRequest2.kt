/*
 * GETs the schoolbook linked to one teachership; setTeachership fills the endpoint's only
 * placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook

class TeachershipSchoolbookRequest2 : JsonRequest<Schoolbook>(), ApiRequest {
  fun setTeachership(teachership: Long) {
    interpolations["teachership"] = teachership
  }

  fun loadSchoolbook() {
    endpoint = "/v3/teachers/teacherships/{teachership}/schoolbook"
    method = "GET"
  }
}
