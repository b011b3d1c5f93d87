package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

/**
 * A courseware of a textbook; the JSON "type" field picks the subclass (TestPaper, ListenText,
 * Reference, RepeatText or SpeechText). estimateTime is in seconds.
 */
open class Courseware2 : BaseModel(), EventPropsSource {
    lateinit var name: String
    lateinit var token: String
    var code: String? = null
    var subhead: String? = null
    var partitionName: String? = null
    var grouping: String? = null
    var standard: ScoreType = ScoreType.percent
    var precision: BigDecimal = BigDecimal.ONE
    var estimateTime: Long = 0
    var ticketCode: String? = null
    var tagList: List<String> = mutableListOf()
    var teacherBadges: List<String> = mutableListOf()
    var textbookId: Long? = null
    var textbookName: String? = null
    var suggestedSchoolbookId: Long? = null
    var shared: Boolean = false
    var creatorId: Long? = null
    var creatorName: String? = null
    var createdAt: Date? = null
    // For a unit-text courseware, the code of its unit text (UnitText.code).
    var unitTextCode: String? = null
    // Free to try without a subscription.
    var isTrial: Boolean = false
    override var eventProps: MutableMap<String, Any?> = hashMapOf()

    // "online", or "offline" once the courseware is withdrawn.
    var state: String = "online"

    val isTestPaper: Boolean
        get() = this is TestPaper

    val isListenText: Boolean
        get() = this is ListenText

    val isReference: Boolean
        get() = this is Reference

    val isRepeatText: Boolean
        get() = this is RepeatText

    val isSpeechText: Boolean
        get() = this is SpeechText

    fun online(): Boolean = state != "offline"
}
