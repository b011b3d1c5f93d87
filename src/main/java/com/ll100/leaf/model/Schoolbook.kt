/*
 * A schoolbook: full name, optional edition and volume, subject id and code, grade code.
 */
package com.ll100.leaf.model

class Schoolbook : BaseModel(), EventPropsSource {
    lateinit var fullname: String
    var editionName: String? = null
    var volumeName: String? = null
    var subjectId: Long = 0
    lateinit var subjectCode: String
    lateinit var gradeCode: String
    override var eventProps: MutableMap<String, Any?> = hashMapOf()
}
