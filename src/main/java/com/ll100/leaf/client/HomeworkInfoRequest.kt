/*
 * Fetches a student's view of one homework's info; setHomework supplies the value for the
 * {homework} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkInfo

class HomeworkInfoRequest : JsonRequest<HomeworkInfo>(), ApiRequest {
  fun setHomework(homework: Long) {
    this.interpolations.put("homework",  homework)
  }

  fun prepare() {

    endpoint = "/v3/students/homework_infos/{homework}"
    method = "GET"
  }

}
