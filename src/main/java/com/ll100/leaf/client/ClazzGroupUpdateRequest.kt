/*
 * PATCHes a class group's name and members; setClazz and setGroup fill the endpoint's
 * placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Classroom

class ClazzGroupUpdateRequest : JsonRequest<Classroom>(), ApiRequest {
  fun setName(name: String) {
    putQueryString("name", name)
  }

  fun setStudentshipIds(studentshipIds: List<Long>) {
    // Adds one studentship_ids[] entry per id, so an empty list adds none.
    for (id in studentshipIds) {
      putQueryLong("studentship_ids[]", id)
    }
  }

  fun setClazz(clazz: Long) {
    interpolations["clazz"] = clazz
  }

  fun setGroup(group: Classroom) {
    interpolations["group"] = group.id
  }

  fun update() {
    endpoint = "/v3/teachers/clazzes/{clazz}/groups/{group}"
    method = "PATCH"
  }
}
