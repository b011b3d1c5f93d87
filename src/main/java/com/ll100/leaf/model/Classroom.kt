/*
 * A classroom record with its teacher id, its name and its student enrollments.
 */
package com.ll100.leaf.model

import java.util.ArrayList

class Classroom : BaseModel() {
    var teacherId: Long = 0
    lateinit var name : String
    var studentships: List<ClassEnrollment> = ArrayList()
}
