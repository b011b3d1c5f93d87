/*
 * Per-question wrong-answer statistics for a class, linked to its courseware, question, details
 * and a school-level statistic, with publication and record dates; its lateinit references throw
 * if read before they are set.
 */
package com.ll100.leaf.model

import com.ll100.leaf.client.SchoolQuestionStatistic
import java.math.BigDecimal
import java.util.Date

class QuestionStatistic : BaseModel() {
    var schoolbookId: Long = 0
    var clazzId: Long = 0
    var suite: Suite? = null
    lateinit var courseware: Courseware2
    var coursewareId: Long = 0
    lateinit var question: Question
    lateinit var questionDetails: QuestionDetail2

    var clazzTotalCount: Long = 0
    var clazzWrongCount: Long = 0
    /**
     * Stored as received, not computed here from the two counts.
     */
    lateinit var clazzWrongPercent: BigDecimal
    lateinit var schoolQuestionStatistic: SchoolQuestionStatistic

    lateinit var publishedOn: Date
    lateinit var updatedAt: Date
    lateinit var createdAt: Date
}
