/*
 * Performs the password reset identified by id with a PATCH that sends the password and its
 * confirmation, and returns the raw reply text instead of decoding JSON.
 */
package com.ll100.leaf.client

import okhttp3.Response
import java.io.IOException

class ResetPasswordRequest : JsonRequest<String>(), ApiRequest {
  fun setPassword(password: String) {
    this.putBodyString("password", password)
  }
  fun setPasswordConfirmation(passwordConfirmation: String) {
    this.putBodyString("password_confirmation", passwordConfirmation)
  }
  /**
   * A null id throws NullPointerException here.
   */
  fun setId(id: String?) {
    this.interpolations.put("id", id!!)
  }

  fun prepare() {

    endpoint = "/v3/reset_passwords/{id}/perform"
    method = "PATCH"
  }

  /**
   * Overrides decoding so the body text itself is the result.
   */
  @Throws(IOException::class)
  override fun parseBody(response: Response): String {
    return readBody(response)
  }

}
