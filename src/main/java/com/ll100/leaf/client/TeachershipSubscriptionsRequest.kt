/*
 * Builds a GET listing the subscriptions of one teachership, whose id is placed in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subscription

class TeachershipSubscriptionsRequest: ListRequestBase<Subscription>(), ApiRequest {
  fun setTeachershipId(teachershipId: Long) {
    interpolations["teachership"] = teachershipId
  }
  fun initRequest() {
    endpoint = "/v3/teachers/teacherships/{teachership}/subscriptions"
    method = "GET"
  }
}
