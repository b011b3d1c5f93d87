/*
 * Changes the account password with a PATCH. Each setter adds one body field and returns this so
 * calls can chain, e.g. currentPassword(a).password(b).passwordConfirmation(b).prepare(). The
 * reply is decoded as Account.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account

class PasswordChangeRequest : JsonRequest<Account>(), ApiRequest {

  fun currentPassword(currentPassword: String): PasswordChangeRequest {

    putBodyString("current_password", currentPassword)
    return this
  }

  fun password(password: String): PasswordChangeRequest {

    putBodyString("password", password)
    return this
  }

  fun passwordConfirmation(passwordConfirmation: String): PasswordChangeRequest {

    putBodyString("password_confirmation", passwordConfirmation)
    return this
  }

  fun prepare(): PasswordChangeRequest {

    endpoint = "/v3/account/password"
    method = "PATCH"
    return this
  }

}
