/*
 * Records a student's class membership; its lateinit fields throw if read before they are
 * assigned.
 */
package com.ll100.leaf.model

import java.util.Date

class ClassEnrollment : BaseModel() {
    lateinit var joinedAt: Date
    lateinit var student: Student
    var number: String? = null
}
