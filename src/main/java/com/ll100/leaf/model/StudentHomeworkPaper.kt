/*
 * Links a student to a homework paper, with an optional studentship number.
 */
package com.ll100.leaf.model

class StudentHomeworkPaper : BaseModel() {

  lateinit var homeworkPaper: HomeworkPaper

  lateinit var student: Student
  var studentshipNumber: String? = null

}
