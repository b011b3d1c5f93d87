package com.ll100.leaf.model

/**
 * The student's homework counts.
 */
class Workathoner : BaseModel() {
  private var unrevisedHomeworkPapersCount: Int = 0
  private var unfinishedHomeworkPapersCount: Int = 0

  fun unrevisedHomeworkPapersCount(): Int = unrevisedHomeworkPapersCount

  fun unfinishedHomeworkPapersCount(): Int = unfinishedHomeworkPapersCount
}
