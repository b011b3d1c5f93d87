package com.ll100.leaf.model

/**
 * A student or a teacher; the JSON "type" field ("Student" or "Teacher") picks the subclass.
 */
abstract class Person : BaseModel() {
    lateinit var name: String
    var avatarUrl: String? = null
}
