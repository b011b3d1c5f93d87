package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.audio.tts.Synthesizer
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.ContentNode

/**
 * A page fragment's answering steps: moving on after an input, clearing the input panels.
 */
interface QuizPageHost {
    val synthesizer: Synthesizer

    fun advanceTo(current: AnswerInput2) {}

    fun clearInputs() {}

    fun releaseChildPanels() {}

    fun onSubmitState(submitting: Boolean)

    fun onToggleEditable(editable: Boolean)

    fun onContentReady(input: AnswerInput2, content: List<ContentNode>)
}
