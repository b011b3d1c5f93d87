/*
 * Unbinds the account's phone with a DELETE, passing the SMS confirmation answer as a query
 * parameter rather than a body field.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account

class PhoneUnbindRequest : JsonRequest<Account>(), ApiRequest {
  fun setSmsConfirmationAnswer(sms: String) {
    this.putQueryString("sms_confirmation_answer", sms)
  }

  fun prepare() {

    endpoint = "/v3/account/phone"
    method = "DELETE"
  }

}
