/*
 * Builds a PATCH that changes the account phone and decodes the reply as Account. Each setter
 * returns this, so calls chain, as in PhoneChange().setToken(t).setUnconfirmedPhone(p).submit().
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account

class PhoneChange : JsonRequest<Account>(), ApiRequest {

    fun setToken(token: String): PhoneChange {
        // The token is sent under the body key id.
        putBodyString("id", token)
        return this
    }
    fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): PhoneChange {
        putBodyString("sms_confirmation_answer", smsConfirmationAnswer)
        return this
    }
    fun setUnconfirmedPhone(phone: String): PhoneChange {
        putBodyString("unconfirmed_phone", phone)
        return this
    }
    fun submit(): PhoneChange {
        endpoint = "/v3/account/phone"
        method = "PATCH"
        return this
    }
}
