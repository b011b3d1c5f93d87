package com.ll100.leaf.utils

/**
 * Orders by the first comparator that tells the two apart; equal when none does.
 */
class CompositeComparator<T>(private vararg val comparators: Comparator<in T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    for (comparator in comparators) {
      val result = comparator.compare(a, b)
      if (result != 0) {
        return result
      }
    }
    return 0
  }
}
