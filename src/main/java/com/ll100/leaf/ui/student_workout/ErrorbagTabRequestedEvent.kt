package com.ll100.leaf.ui.student_workout

/**
 * Posted on the EventBus to bring the student's main screen to its errorbag tab.
 */
class ErrorbagTabRequestedEvent
