/*
 * Sends a DELETE for one group inside a class; setClazz and setGroup fill the endpoint's
 * placeholders, and only the group's id is used.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Classroom

class ClazzGroupDeleteRequest : JsonRequest<Classroom>(), ApiRequest {
  fun setClazz(clazz: Long) {
    interpolations["clazz"] = clazz
  }

  fun setGroup(group: Classroom) {
    interpolations["group"] = group.id
  }

  fun delete() {
    endpoint = "/v3/teachers/clazzes/{clazz}/groups/{group}"
    method = "DELETE"
  }

}
