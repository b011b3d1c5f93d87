/*
 * Builds a PATCH to the account upgrade endpoint that carries an SMS confirmation answer in the
 * body and decodes the reply as an AuthSession.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession

class AccountUpgrade : JsonRequest<AuthSession>(), ApiRequest {

    fun setSmsConfirmationAnswer(smsConfirmationAnswer: String) {
        putBodyString("sms_confirmation_answer", smsConfirmationAnswer)
    }
    fun submit() {
        endpoint = "/v3/account/upgrade"
        method = "PATCH"
    }
}
