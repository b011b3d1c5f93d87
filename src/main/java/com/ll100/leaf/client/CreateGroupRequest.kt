/*
 * Builds a POST that creates a group in a class from a name and a list of studentship ids.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Classroom

class CreateGroupRequest: JsonRequest<Classroom>(), ApiRequest {
  fun setName(name: String) {
    putBodyString("name", name)
  }
  fun setStudentshipIds(studentshipIds: List<Long>) {
    // Each id is added under the same studentship_ids[] key, so an empty list adds none.
    for (id in studentshipIds) {
      putBodyLong("studentship_ids[]", id)
    }
  }
  fun setClazzId(clazzId: Long) {
    interpolations["clazz"] = clazzId
  }
  fun initRequest() {
    endpoint = "/v3/teachers/clazzes/{clazz}/groups"
    method = "POST"
  }
}
