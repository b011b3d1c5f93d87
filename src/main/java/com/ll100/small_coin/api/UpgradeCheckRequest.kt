/*
 * Builds the upgrade-check POST with an empty body, authorized by the token set in checkUpgrade.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.model.UpgradeInfo

import okhttp3.Request

public class UpgradeCheckRequest : ModelRequest<UpgradeInfo>(), TokenAuthenticated {
    override fun toRequest(): Request {
        val requestBody = toFormBody()
        return createRequestBuilder(url)
            .post(requestBody)
            .build()
    }

    override lateinit var token: String

    /**
     * Returns this so the request can be passed straight to fetch.
     */
    fun checkUpgrade(token: String): UpgradeCheckRequest {
        this.url = "$baseUrl/api/v1/upgrade_info/check"
        this.token = token
        return this
    }

}
