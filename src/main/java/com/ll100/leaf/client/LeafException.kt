package com.ll100.leaf.client

/**
 * The app's own error; its message is shown to the user as it is.
 */
open class LeafException(message: String) : Exception(message)
