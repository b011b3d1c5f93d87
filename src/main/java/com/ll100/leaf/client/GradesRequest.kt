/*
 * Describes a GET of the common grade list, read as Grade items.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade

class GradesRequest : ListRequestBase<Grade>(), ApiRequest {

  fun prepare() {

    endpoint = "/v3/commons/grades"
    method = "GET"
  }

}
