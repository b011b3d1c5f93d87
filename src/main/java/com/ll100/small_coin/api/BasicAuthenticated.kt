package com.ll100.small_coin.api

/**
 * Sent as Basic credentials in the Authorization header.
 */
interface BasicAuthenticated {
    var clientId: String
    var clientSecret: String
}
