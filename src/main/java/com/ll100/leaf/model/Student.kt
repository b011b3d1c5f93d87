package com.ll100.leaf.model

import java.util.Date

class Student(id: Long, name: String): Person() {
    val memberExpired: Boolean = false
    var memberExpiredOn: Date? = null
    var usercode: String? = null
    var genderText: String? = null
    var birthday: Date? = null
    var isActived: Boolean = false
    // Sent back only by the password reset, with the new password.
    var password: String? = null

    /**
     * Moves the constructor arguments into the inherited Person fields.
     */
    init {
        this.name = name
        this.id = id
    }
}
