/*
 * Lists a schoolbook's spreads; the schoolbook id fills the path placeholder, and position is sent
 * as a query parameter.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Spread

class SchoolbookSpreadsRequest : ListRequestBase<Spread>(), ApiRequest {
  fun setPosition(position: String) {
    this.putQueryString("position", position)
  }

  fun setSchoolbook(schoolbook: Long) {
    this.interpolations.put("schoolbook",  schoolbook)
  }

  fun prepare() {

    endpoint = "/v3/teachers/schoolbooks/{schoolbook}/spreads"
    method = "GET"
  }

}
