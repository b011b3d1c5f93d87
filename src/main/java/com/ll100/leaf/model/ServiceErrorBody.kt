package com.ll100.leaf.model

/**
 * The body of a 503: the reason the service gives for being unavailable.
 */
class ServiceErrorBody : Mappable {
  var reason: String? = null
}
