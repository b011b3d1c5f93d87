/*
 * Builds a POST for an access token under a personation path keyed by a perishable token, and
 * turns every failed response into a thrown exception instead of a result.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession
import java.io.IOException
import okhttp3.Response

class AccessTokenCreate : JsonRequest<AuthSession>(), CaptchaApiRequest {
    override fun handleFailure(response: Response): AuthSession = checkResponse(response)
    fun setPerishableToken(perishableToken: String) {
        interpolations["perishable_token"] = perishableToken
    }

    fun configurePost() {
        endpoint = "/v2/personations/{perishable_token}/access_token"
        method = "POST"
    }

    @Throws(IOException::class, ClientRequestException::class)
    protected fun checkResponse(response: Response): AuthSession {
        // A 404 throws a ClientRequestException with a fixed message, and any other code goes to
        // the base handler, so checkResponse never returns normally.
        when (response.code) {
            404 -> throw ClientRequestException("二维码无效")
            else -> super.handleFailure(response)
        }
        // The base failure handler is not expected to return
        throw NullPointerException()
    }
}
