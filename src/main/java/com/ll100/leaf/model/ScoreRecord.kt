/*
 * An open base record with accuracy and score as decimals, an optional submit time and a spent
 * time that starts at 0.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

open class ScoreRecord : BaseModel() {
    lateinit var accuracy: BigDecimal
    lateinit var score: BigDecimal
    var submittedAt: Date? = null
    var spentTime: Long? = 0
}
