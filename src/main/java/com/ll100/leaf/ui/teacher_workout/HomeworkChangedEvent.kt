package com.ll100.leaf.ui.teacher_workout

/**
 * Posted after a homework was graded, confirmed or published, so screens showing it reload.
 */
class HomeworkChangedEvent
