/*
 * Extra teacher data: primary school and teachership, points, unread notice and unconfirmed
 * homework counts, plus event properties.
 */
package com.ll100.leaf.model

class TeacherExtra() : BaseModel(), EventPropsSource {

  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  var primarySchool: PrimarySchool? = null

  var primaryTeachership: Teachership? = null

  var point: Int = 0

  var unreadedNoticesCount: Int = 0

  var unconfirmedHomeworksCount: Int = 0
}
