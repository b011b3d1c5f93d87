/*
 * Sends a POST asking for a reminder on one homework, whose id fills {homework}; the reply is
 * parsed as a Courseware.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware

class RemindHomeworkRequest : JsonRequest<Courseware>(), ApiRequest {

  fun setHomework(homeworkId: Long) {
    interpolations["homework"] = homeworkId
  }


  init {
    endpoint = "/v3/teachers/homework_infos/{homework}/remind"
    method = "POST"
  }
}
