package com.ll100.leaf.model

/**
 * A student's wrong-question counts in one semester.
 */
class ErrorbagSemesterStat : BaseModel()
