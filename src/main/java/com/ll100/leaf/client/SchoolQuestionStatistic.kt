/*
 * Data model with per-school answer counts for one question in a courseware and schoolbook.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BaseModel
import java.math.BigDecimal

class SchoolQuestionStatistic: BaseModel() {
    var coursewareId: Long = 0
    var questionId: Long = 0
    var schoolId: Long = 0
    var schoolTotalCount: Long = 0
    var schoolWrongCount: Long = 0
    /**
     * This is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var schoolWrongPercent: BigDecimal
    var schoolbookId: Long = 0
}
