package com.ll100.leaf.model

/**
 * A school subject; ticketCode names the membership that opens its paid content.
 */
class Subject : BaseModel() {
  lateinit var code: String
  lateinit var name: String
  var ticketCode: String? = null
  var posterUrl: String? = null
  var description: String? = null
}
