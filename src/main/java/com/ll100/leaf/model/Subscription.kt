package com.ll100.leaf.model

import java.util.Date

/**
 * A user's membership for one ticket; it is in force only until expiredOn (none without a date).
 */
class Subscription : BaseModel() {
  var userId: Long = 0
  var ticketCode: String? = null
  var isTrial: Boolean = false
  var expiredOn: Date? = null

  fun subscribed(): Boolean = expiredOn?.after(Date()) == true
}
