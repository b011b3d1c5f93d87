package com.ll100.leaf.model

/**
 * The student's homework counts.
 */
class Workathoner : BaseModel() {
  private var unrevisedHomeworkPapersCount: Int = 0
  private var unfinishedHomeworkPapersCount: Int = 0
  // The page's rows; the last row's rowId asks for the next page.
  var list: ArrayList<HomeworkBundle> = ArrayList()

  fun unrevisedHomeworkPapersCount(): Int = unrevisedHomeworkPapersCount

  fun unfinishedHomeworkPapersCount(): Int = unfinishedHomeworkPapersCount
}
