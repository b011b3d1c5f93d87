/*
 * Folds lists using RxJava function interfaces; average sums each element's value through
 * SumAccumulator, then divides by the count.
 */
package com.ll100.leaf.utils

object ListStats {
  private class SumAccumulator<T : Any>(private val action: io.reactivex.functions.Function<T, Double>) : io.reactivex.functions.BiFunction<T, Double, Double> {
    @Throws(Exception::class)
    override fun apply(o: T, result: Double): Double {
      return action.apply(o) + result
    }
  }

  @Throws(Exception::class)
  fun <T : Any> average(list: List<T>, action: io.reactivex.functions.Function<T, Double>): Double {
    // An empty list returns 0.0 instead of dividing by zero; for example, values 2.0 and 4.0 fold
    // to 6.0, giving 3.0.
    return if (list.isEmpty()) 0.0 else fold(list, 0.0, SumAccumulator(action)) / list.count()
  }

  @Throws(Exception::class)
  fun <T : Any, R : Any> fold(list: List<T>?, initial: R, action: io.reactivex.functions.BiFunction<T, R, R>): R {
    var r = initial
    // A null list leaves initial unchanged.
    for (t in list.orEmpty()) {
      r = action.apply(t, r)
    }
    return r
  }
}
