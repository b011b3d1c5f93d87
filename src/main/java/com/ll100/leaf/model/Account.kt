package com.ll100.leaf.model

/**
 * The signed-in user (GET /v3/account). type is "Student" or "Teacher"; studentExtra or teacherExtra holds that role's
 * data. Paid features are open only through a subscription still in force.
 */
class Account : BaseModel(), EventPropsSource {
  lateinit var type: String
  lateinit var name: String
  var nickname: String? = null
  lateinit var usercode: String
  var phone: String? = null
  var genderText: String? = null
  var avatarUrl: String? = null
  var primaryCity: City? = null
  var primaryGrade: Grade? = null
  var requireUpgrade: Boolean = false
  var isStudentInfoRequired: Boolean = false
  var isMemberExpired: Boolean = true
  private var allowPersonalPurchase: Boolean? = null
  var subscriptions: List<Subscription> = ArrayList()
  var channels: List<String> = ArrayList()
  var studentExtra: UserStats? = null
  var teacherExtra: TeacherExtra? = null
  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  val isStudent: Boolean get() = type == "Student"
  val isTeacher: Boolean get() = type == "Teacher"
  val displayName: String get() = nickname ?: name

  fun allowPersonalPurchase(): Boolean? = allowPersonalPurchase

  fun subscribed(ticketCode: String?): Boolean = subscriptions.any { it.ticketCode == ticketCode && it.subscribed() }
}
