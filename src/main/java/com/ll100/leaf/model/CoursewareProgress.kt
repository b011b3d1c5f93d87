/*
 * Holds one courseware's finished and total partition counts and the latest finish time.
 */
package com.ll100.leaf.model

import java.util.Date

class CoursewareProgress: BaseModel() {
  var coursewareId: Long = 0
  var finishedPartitionsCount: Int = 0
	lateinit var latestFinishedAt: Date
  var totalPartitionsCount: Int = 0
}
