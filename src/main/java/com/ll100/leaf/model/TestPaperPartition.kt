package com.ll100.leaf.model

import java.math.BigDecimal

/**
 * One part of a test paper; estimateTime is in seconds.
 */
class TestPaperPartition : BaseModel() {
    lateinit var name: String
    var estimateTime: Long = 0
    var questionsCount: Int = 0
    var totalScore: BigDecimal? = null
}
