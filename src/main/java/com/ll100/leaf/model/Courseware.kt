/*
 * Describes a courseware item: its type string, ownership, scoring standard and publishing
 * options. Derived flags are built on these, and typeName turns the type into a display label.
 */
package com.ll100.leaf.model

class Courseware : BaseModel(), EventPropsSource {
    var allowDisplayCorrect: Boolean = false
    var allowPublishedScore: MutableList<String> = ArrayList()
    var coursewareId: Long = 0
    lateinit var coursewareName: String
    lateinit var coursewareStandard: ScoreType
    var coursewareSubhead: String? = null
    lateinit var coursewareToken: String
    lateinit var coursewareType: String
    var examTime: Int = 0
    var homeworkPapersCount: Int = 0
    lateinit var ownership: ClazzOrSchool
    var partitionName: String? = null
    override var eventProps: MutableMap<String, Any> = HashMap()
    lateinit var schoolbook: Schoolbook
    var testPaperPartitionId: Long? = null
    lateinit var textbookName: String
    var ticketCode: String? = null
    var workathonId: Long = 0

    /**
     * True only when allowPublishedScore holds the exact string "clazz"; the list starts empty, so
     * both publish flags start false.
     */
    val isAllowClazzPublishedScore: Boolean
        get() = allowPublishedScore.contains("clazz")

    val isAllowStudentsPublishedScore: Boolean
        get() = allowPublishedScore.contains("workathoner")

    /**
     * Reads the lateinit ownership, so it throws if ownership was never assigned.
     */
    val isClazzHomework: Boolean
        get() = ownership == ClazzOrSchool.clazz

    /**
     * Each type check compares coursewareType exactly, so a different casing makes them all false.
     */
    val isListenText: Boolean
        get() = coursewareType == "ListenText"

    val isReference: Boolean
        get() = coursewareType == "Reference"

    val isRepeatText: Boolean
        get() = coursewareType == "RepeatText"

    val isSpeechText: Boolean
        get() = coursewareType == "SpeechText"

    val isTestPaper: Boolean
        get() = coursewareType == "TestPaper"

    /**
     * Checks the types in a fixed order and returns the first matching label; any other
     * coursewareType, for example "Video", falls through to the last label.
     */
    fun typeName(): String {
        if (isTestPaper) {
            return "试卷练习"
        }
        if (isReference) {
            return "文章阅读"
        }
        if (isListenText) {
            return "课本听力"
        }
        if (isSpeechText) {
            return "课本朗读"
        }
        return if (isRepeatText) {
            "课本跟读"
        } else {
            "未知"
        }
    }
}
