/*
 * Model of one student's paper for a homework, holding scores, timing and counters. The checked,
 * confirmed and finished flags depend only on whether the matching timestamp is set, and the
 * rejected flag depends on the state string.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

class HomeworkPaper : BaseModel() {
    var score: BigDecimal? = null
    var accuracy: BigDecimal? = null

    var spentTime: Long = 0
    var confirmedAt: Date? = null
    var checkedAt: Date? = null
    var finishedAt: Date? = null
    var submissionCount: Int = 0

    var homeworkId: Long = 0
    var number: String? = null
    var studentId: Long = 0
    var overdue: Boolean = false
    var unrevisedCount: Int = 0
    var processedCount: Int = 0
    var revised: Boolean? = null
    var state: String = ""

    val isChecked: Boolean
        get() = checkedAt != null

    val isConfirmed: Boolean
        get() = confirmedAt != null

    val isFinished: Boolean
        get() = finishedAt != null

    /**
     * Only the exact string "rejected" matches, so other values, including the empty default, give
     * false.
     */
    val isRejected: Boolean
        get() = state == "rejected"
}
