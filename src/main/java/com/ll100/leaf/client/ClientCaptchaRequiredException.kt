/*
 * Failure raised when a captcha is required, carrying the decoded captcha response along with the
 * message and headers.
 */
package com.ll100.leaf.client

class ClientCaptchaRequiredException : ClientRequestException {
  var captchaError: CaptchaResponse
    private set

  constructor(errors: String, headers: HashMap<String, String>, captchaErrorObject: CaptchaResponse) : super(errors, headers) {
    validateHeaders(headers)
    captchaError = captchaErrorObject
  }
}
