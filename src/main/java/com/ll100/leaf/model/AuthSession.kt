/*
 * Holds session tokens and an upgrade flag, and httpAuthorizationHeader prefixes the access token
 * with the Bearer scheme.
 */
package com.ll100.leaf.model

class AuthSession : BaseModel() {

    var accessToken: String? = null
    var refreshToken: String? = null
    var requireUpgrade: Boolean = false

    fun httpAuthorizationHeader(): String {
        return "Bearer $accessToken"
    }

}
