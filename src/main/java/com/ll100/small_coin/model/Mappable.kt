package com.ll100.small_coin.model

/**
 * Marks the models read from the server's JSON.
 */
interface Mappable
