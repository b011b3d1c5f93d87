/*
 * One word and its accuracy rate, both required before being read.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class WordAccuracy : BaseModel() {

  lateinit var word: String

  lateinit var accuracyRate: BigDecimal

}
