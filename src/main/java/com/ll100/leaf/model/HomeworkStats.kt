/*
 * Per-homework counts of finished, checked and confirmed papers, keyed by homeworkId.
 */
package com.ll100.leaf.model

class HomeworkStats : BaseModel() {

  var finishedHomeworkPapersCount: Int = 0

  var checkedHomeworkPapersCount: Int = 0

  var confirmedHomeworkPapersCount: Int = 0

  var homeworkId: Long = 0L
}
