package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

/**
 * A summary line of a read-aloud recording; spentTime is in seconds.
 */
class SpeakableRecordHead : BaseModel() {
  var spentTime: Long? = null
  lateinit var createdAt: Date
  var accuracy: BigDecimal? = null
}
