/*
 * Builds the device registration call: setters append device details as query parameters, and
 * register points it at the devices/register endpoint and stores the client credentials that
 * ApiClient sends as HTTP Basic auth. It goes out as a POST with an empty body.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.model.Device

import okhttp3.Request

class ClientRegisterRequest : ModelRequest<Device>(), BasicAuthenticated {

    override lateinit var clientId: String
    override lateinit var clientSecret: String

    override fun toRequest(): Request {
        val requestBody = toFormBody()
        return createRequestBuilder(url)
            .post(requestBody)
            .build()
    }

    fun setAppRevision(appRevision: String) {
        addQueryParam("app_revision", appRevision)
    }

    fun setAppVersion(appVersion: String) {
        addQueryParam("app_version", appVersion)
    }

    /**
     * A null brand, model or OS version is sent as an empty value.
     */
    fun setBrand(brand: String?) {
        addQueryParam("brand", brand)
    }

    fun setClientReleaseChannel(clientReleaseChannel: String) {
        addQueryParam("client_release_channel", clientReleaseChannel)
    }

    fun setModel(model: String?) {
        addQueryParam("model", model)
    }

    fun setAndroidOs() {
        addQueryParam("os", "Android")
    }

    fun setOsVersion(osVersion: String?) {
        addQueryParam("os_version", osVersion)
    }

    fun setUid(uid: String) {
        addQueryParam("uid", uid)
    }

    /**
     * baseUrl must be set first, since the url is built from it here.
     */
    public fun register(clientId: String, clientSecret: String) {
        this.url = "$baseUrl/api/v1/devices/register"
        this.clientId = clientId
        this.clientSecret = clientSecret
    }
}
