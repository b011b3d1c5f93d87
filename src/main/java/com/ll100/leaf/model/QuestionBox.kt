package com.ll100.leaf.model

/**
 * A question of the teachers' question store.
 */
typealias QuestionBox = QuestionDetail
