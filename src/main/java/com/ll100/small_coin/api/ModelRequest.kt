package com.ll100.small_coin.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.IOException
import java.lang.reflect.ParameterizedType
import okhttp3.Response

/**
 * A request whose JSON answer (snake_case keys) becomes a T, the type argument the subclass gives,
 * e.g. ClientRegisterRequest : ModelRequest<Device>. A status outside 2xx fails with an IOException.
 */
abstract class ModelRequest<T> : ApiRequest() {
    open fun parseResponse(response: Response): T {
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw IOException("HTTP ${response.code}: $body")
        }
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return gson.fromJson(body, type)
    }

    companion object {
        private val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd")
            .create()
    }
}
