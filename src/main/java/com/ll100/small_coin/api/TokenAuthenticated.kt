package com.ll100.small_coin.api

/**
 * Sent as the whole Authorization header (the device token, no scheme).
 */
interface TokenAuthenticated {
    var token: String
}
