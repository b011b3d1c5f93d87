/*
 * Pairs a test paper with a count, which defaults to zero.
 */
package com.ll100.leaf.model

class TestPaperStat : BaseModel() {

  lateinit var testPaper: TestPaper
  var count: Int = 0

}
