/*
 * Holds a captcha error with its key and image URL; reading an unset field throws.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Mappable

class CaptchaResponse: Mappable {
  lateinit var error: String
  lateinit var captchaKey: String
  lateinit var captchaImageUrl: String
}
