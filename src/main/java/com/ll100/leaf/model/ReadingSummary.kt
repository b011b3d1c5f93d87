/*
 * Per-word accuracies plus integrity and fluency rates, which must be set before being read.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class ReadingSummary : BaseModel() {

  var words: MutableList<WordAccuracy> = mutableListOf()

  lateinit var integrityRate: BigDecimal

  lateinit var fluencyRate: BigDecimal
}
