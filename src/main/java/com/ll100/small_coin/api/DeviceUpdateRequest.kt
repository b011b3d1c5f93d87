/*
 * Builds a PATCH to the devices/my endpoint with pusher, device token and topics as query
 * parameters, authorized by the token that updateDevice stores.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.model.Device

import okhttp3.Request

class DeviceUpdateRequest : ModelRequest<Device>(), TokenAuthenticated {
    override lateinit var token: String

    override fun toRequest(): Request {
        val requestBody = toFormBody()
        return createRequestBuilder(url)
            .patch(requestBody)
            .build()
    }

    fun setDeviceToken(token: String) {
        addQueryParam("pusher_device_token", token)
    }

    fun setPusher(pusher: String) {
        addQueryParam("pusher", pusher)
    }

    /**
     * Each topic adds its own topics[] parameter; an empty list adds none.
     */
    fun setTopics(topics: List<String>) {
        topics.forEach { addQueryParam("topics[]", it) }
    }

    public fun updateDevice(token: String) {
        this.token = token
        this.url = "$baseUrl/api/v1/devices/my"
    }
}
