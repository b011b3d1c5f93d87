package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction

/**
 * Exact arithmetic for score shares; divide throws on a zero divisor.
 */
object FractionMath {
  fun add(a: BigFraction, b: BigFraction): BigFraction = a.add(b)

  fun multiply(a: BigFraction, b: BigFraction): BigFraction = a.multiply(b)

  fun divide(a: BigFraction, b: BigFraction): BigFraction = a.divide(b)
}
