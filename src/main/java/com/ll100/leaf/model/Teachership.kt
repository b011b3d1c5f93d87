/*
 * Ties a teacher to a class and subject, with event properties.
 */
package com.ll100.leaf.model

class Teachership : BaseModel(), EventPropsSource {

  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  var clazzId: Long = 0

  var subjectId: Long = 0

  lateinit var teacher: Teacher

  lateinit var subjectName: String

  /**
   * Keyed only by subject, so subjectId 7 gives "SUBJECT-7" whatever the class.
   */
  fun toCacheKey(): String {
    return "SUBJECT-${subjectId}"
  }
}
