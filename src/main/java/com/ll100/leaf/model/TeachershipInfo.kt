package com.ll100.leaf.model

/**
 * One of the teacher's class and subject posts.
 */
class TeachershipInfo : BaseModel() {
  lateinit var teachership: Teachership
  lateinit var clazz: Clazz
}
