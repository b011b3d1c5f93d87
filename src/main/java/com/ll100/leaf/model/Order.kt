/*
 * Holds an order's number, bundle name, remark, creation time, state and quantity.
 */
package com.ll100.leaf.model

import java.util.Date

class Order : BaseModel(), EventPropsSource {

  /**
   * Starts empty; each instance gets its own map.
   */
  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  /**
   * Reading no or bundleName before assignment throws.
   */
  lateinit var no: String

  lateinit var bundleName: String

  var remark: String? = null

  var createdAt: Date? = null

  var state: String? = null

  var quantity: Int = 0
}
