/*
 * Lists the account's WeChat authentications, each read as a Label item.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Label

class WechatAuthenticationsRequest : ListRequestBase<Label>(), ApiRequest {

  fun prepare() {

    endpoint = "/v3/account/wechat_authentications"
    method = "GET"
  }

}
