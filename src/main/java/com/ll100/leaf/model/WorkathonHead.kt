/*
 * Header data for an assigned set of work: stage and its text, publishing state, subject, class,
 * deadline and event properties.
 */
package com.ll100.leaf.model

import java.util.Date

open class WorkathonHead : BaseModel(), EventPropsSource {

  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  var examNo: String? = null

  lateinit var assignerName: String

  lateinit var stage: String

  lateinit var stageText: String

  var remark: String? = null

  var published: Boolean = false

  lateinit var publishedAt: Date

  var subjectId: Long = 0L

  lateinit var subjectName: String

  lateinit var clazz: Clazz

  lateinit var deadlineAt: Date

  /**
   * True only when stage is "exam" or "classroom"; "home" or "prepare" give false.
   */
  fun isExamOrClassroom(): Boolean {
    return when (stage) {
      "exam", "classroom" -> true
      else -> false
    }
  }
  /**
   * Map display labels to stage codes; the examStages codes are exactly those isExamOrClassroom
   * accepts.
   */
  companion object {
    val examStages: HashMap<String, String> = hashMapOf("随堂考" to "classroom", "正式考试" to "exam")
    val homeworkStages = hashMapOf("预习" to "prepare", "课后" to "home")

  }

}
