package com.ll100.small_coin.model

import java.io.Serializable

/**
 * The registered device; its token authorizes the later device and upgrade requests.
 */
class Device : Mappable, Serializable {
    lateinit var token: String
}
