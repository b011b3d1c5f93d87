package com.ll100.leaf.ui.teacher_workout

/**
 * Posted when the inputs of one question were graded (CheckQuestionActivity).
 */
class HomeworkCheckedEvent
