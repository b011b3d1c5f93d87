package com.ll100.leaf.model

/**
 * One question's wrong-answer statistics in a class.
 */
typealias QuestionStatRecord = QuestionStatistic
