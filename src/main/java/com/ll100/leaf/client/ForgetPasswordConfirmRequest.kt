/*
 * POSTs a phone number and the SMS code sent to it to confirm a password reset, and expects a
 * PasswordResetUser in reply.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PasswordResetUser

class ForgetPasswordConfirmRequest : JsonRequest<PasswordResetUser>(), CaptchaApiRequest {
  fun setUnconfirmedPhone(phone: String) {
    putBodyString("unconfirmed_phone", phone)
  }

  fun setSmsConfirmationAnswer(smsConfirmationAnswer: String) {
    putBodyString("sms_confirmation_answer", smsConfirmationAnswer)
  }

  fun confirm() {
    endpoint = "/v3/forget_passwords/confirm"
    method = "POST"
  }
}
