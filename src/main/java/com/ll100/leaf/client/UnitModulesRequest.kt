/*
 * Sends a GET for a schoolbook's unit modules, with its id in the {schoolbook} path segment rather
 * than the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.UnitModule

class UnitModulesRequest : ListRequestBase<UnitModule>(), ApiRequest {

  fun setSchoolbookId(schoolbookId: Long) {
    interpolations["schoolbook"] = schoolbookId
  }

  init {
    endpoint = "/v3/students/schoolbooks/{schoolbook}/unit_modules"
    method = "GET"
  }
}
