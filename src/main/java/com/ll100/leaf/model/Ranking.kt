package com.ll100.leaf.model

import java.util.Date

/**
 * A student's ranking in one period, which ends on periodDeadlineOn.
 */
class Ranking : BaseModel() {
  lateinit var periodDeadlineOn: Date
  var ranking: Int = 0
}
