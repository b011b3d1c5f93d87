/*
 * Lists a class's groups as Classroom items; setClazz supplies the id for the {clazz} path
 * placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Classroom

class ClazzGroupsRequest : ListRequestBase<Classroom>(), ApiRequest {
  fun setClazz(clazz: Long) {
    this.interpolations.put("clazz",  clazz)
  }

  fun prepare() {

    endpoint = "/v3/teachers/clazzes/{clazz}/groups"
    method = "GET"
  }

}
