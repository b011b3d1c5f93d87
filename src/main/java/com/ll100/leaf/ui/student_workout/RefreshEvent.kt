package com.ll100.leaf.ui.student_workout

/**
 * Posted on the EventBus when a homework's state changed, so the homework list reloads.
 */
class RefreshEvent
