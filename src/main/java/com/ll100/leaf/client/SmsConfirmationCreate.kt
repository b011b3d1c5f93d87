/*
 * POSTs a request for an SMS confirmation to a phone and can attach captcha headers. It is tagged
 * CaptchaApiRequest instead of ApiRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SmsConfirmation

class SmsConfirmationCreate : JsonRequest<SmsConfirmation>(), CaptchaApiRequest {

    fun setPhone(phone: String) {
        putBodyString("phone", phone)
    }
    fun setType(type: String) {
        putBodyString("type", type)
    }

    // Captcha headers are only sent when a captcha key is present
    fun setCaptcha(key: String?, value: String?) {
        if (key.isNullOrEmpty()) {
            return
        }
        setHeader("Captcha-Key", key)
        // If the key is present but the value is null, the value is sent as an empty header.
        setHeader("Captcha-Value", value ?: "")
    }

    fun submit() {
        endpoint = "/v3/sms_confirmations"
        method = "POST"
    }

}
