package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

/**
 * One entry of a test paper: a question or a suite, in a partition.
 */
class TestPaperEntry : BaseModel() {
  var type: EntryType = EntryType.question
  var questionId: Long? = null
  var suiteId: Long? = null
  var questionNo: String? = null
  var formattedContent: List<ContentNode2> = ArrayList()
  var partitionId: Long? = null
  var questionScore: BigFraction? = null

  val isQuestion: Boolean
    get() = type == EntryType.question

  val isSuite: Boolean
    get() = type == EntryType.suite
}
