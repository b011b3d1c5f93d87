/*
 * Hashes a string to lowercase hex MD5.
 */
package com.ll100.leaf.utils

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Hasher {
  @Throws(NoSuchAlgorithmException::class)
  fun md5(input: String): String {
    val md = MessageDigest.getInstance("MD5")
    // Signum 1 keeps the number positive, and padStart restores the leading zeros BigInteger
    // drops, giving 32 hex characters.
    return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
  }
}
