/*
 * Sends a PATCH on a homework's info under the teacher path to allow displaying correct answers,
 * decoded as HomeworkInfo.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkInfo

class HomeworkAllowDisplayCorrectRequest : JsonRequest<HomeworkInfo>(), ApiRequest {
  fun setHomework(homework: Long) {
    this.interpolations.put("homework",  homework)
  }

  fun prepare() {

    endpoint = "/v3/teachers/homework_infos/{homework}/allow_display_correct"
    method = "PATCH"
  }

}
