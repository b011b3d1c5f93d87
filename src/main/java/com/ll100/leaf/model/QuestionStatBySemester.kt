package com.ll100.leaf.model

/**
 * A class's wrong-question count in one semester.
 */
class QuestionStatBySemester : BaseModel() {
  var semesterId: Long? = null
  var count: Int = 0
  var statByCoursewaresFamilies: List<NamedCount> = ArrayList()
}
