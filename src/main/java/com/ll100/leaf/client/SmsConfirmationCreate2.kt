/*
 * Builds a POST asking for an SMS confirmation for a phone number and type, with an optional
 * captcha.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SmsConfirmation

class SmsConfirmationCreate2 : JsonRequest<SmsConfirmation>(), ApiRequest {


    fun setPhone(phone: String) {
        putBodyString("phone", phone)
    }

    fun setType(type: String) {
        putBodyString("type", type)
    }

    fun setCaptcha(key: String?, value: String?) {
        // Without a key no captcha headers are sent, and when a key is given a null value is sent
        // as an empty string.
        if (key.isNullOrEmpty()) return

        setHeader("Captcha-Key", key)
        setHeader("Captcha-Value", value ?: "")
    }

    fun configurePost() {
        endpoint = "/v3/sms_confirmations"
        method = "POST"
    }
}
