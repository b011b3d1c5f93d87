/*
 * Describes a GET of the current account, with the reply decoded into an Account.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account

class AccountRequest : JsonRequest<Account>(), ApiRequest {

  fun prepare() {

    endpoint = "/v3/account"
    method = "GET"
  }

}
