package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput2

/**
 * The page's first input takes the focus.
 */
class InputFocusEvent(val input: AnswerInput2) : PageMarker

/**
 * Answering moves on to this input.
 */
class NextInputEvent(val input: AnswerInput2) : PageMarker

/**
 * An answer was saved for this input.
 */
class InputAnsweredEvent(val input: AnswerInput2) : PageMarker

/**
 * Posted on the EventBus when the answer upload state changes.
 */
class UploadStateEvent

/**
 * Result of a revision (订正).
 */
enum class ConfirmState {
    complete, succeed, failed
}
