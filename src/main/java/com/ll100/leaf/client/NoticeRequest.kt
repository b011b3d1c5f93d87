/*
 * Sends a GET for one ExpirableNotice, with its id filling {notice_id} in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpirableNotice

class NoticeRequest : JsonRequest<ExpirableNotice>(), ApiRequest {

  fun setNoticeId(noticeId: Long) {
    interpolations["notice_id"] = noticeId
  }

  init {
    this.endpoint = "/v3/account/notices/{notice_id}"
    this.method = "GET"
  }
}
