package com.ll100.leaf.vendor.speech

/**
 * An error the speech engine reported in its result ({"errId", "error"}).
 */
class SkEgnError(val errId: Int, val error: String) : Exception(error) {
  override fun toString(): String = "$error, Code: $errId\n 请重新跟读!"
}
