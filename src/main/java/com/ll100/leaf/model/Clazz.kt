/*
 * Holds a class's name, grade code, school and student count, and builds the label shown for it.
 */
package com.ll100.leaf.model

class Clazz : BaseModel(), EventPropsSource {
    lateinit var fullname: String
    lateinit var gradeCode: String
    var schoolId: Long = 0
    lateinit var schoolName: String
    var studentshipsCount: Int = 0
    override var eventProps: MutableMap<String, Any> = HashMap()

    /**
     * Returns fullname alone when primarySchool is non-null and has this schoolId; otherwise,
     * including null, it appends schoolName in parentheses, for example "A (B)".
     */
    fun displayName(primarySchool: PrimarySchool?): String {
        val schoolId = this.schoolId
        return if (primarySchool != null && schoolId == primarySchool!!.id) {
            fullname
        } else {
            "$fullname ($schoolName)"
        }
    }
}
