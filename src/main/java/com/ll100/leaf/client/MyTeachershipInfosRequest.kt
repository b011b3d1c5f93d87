/*
 * Builds a GET listing the current teacher's teachership infos; it takes no parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TeachershipInfo

class MyTeachershipInfosRequest: ListRequestBase<TeachershipInfo>(), ApiRequest {
  fun initRequest() {
    endpoint = "/v3/teachers/my/teachership_infos"
    method = "GET"
  }
}
