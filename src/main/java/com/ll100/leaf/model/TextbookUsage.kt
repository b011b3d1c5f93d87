/*
 * Pairs a textbook with a usage count, zero by default.
 */
package com.ll100.leaf.model

class TextbookUsage : BaseModel() {

  lateinit var textbook: Textbook
  var count: Int = 0

}
