/*
 * Wraps a list of student homework answer sheets as one model object.
 */
package com.ll100.leaf.model

class AnswerSheetBundle(val answerSheets: ArrayList<StudentHomework>) : BaseModel()
