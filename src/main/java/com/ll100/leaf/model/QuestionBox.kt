package com.ll100.leaf.model

/**
 * A question of the teachers' question store.
 */
class QuestionBox : BaseModel() {
  lateinit var question: Question
}
