package com.ll100.leaf.client

/**
 * The stored account is missing or unusable; a screen's loadData throws it, the screen alerts and logs out.
 */
class AccountInvalidException(message: String) : LeafException(message)
