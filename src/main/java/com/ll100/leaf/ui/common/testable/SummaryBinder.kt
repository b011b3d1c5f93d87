/*
 * Contract for views that accept an answer input with its summary nodes and expose a Synthesizer.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.audio.tts.Synthesizer
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.ContentNode

interface SummaryBinder {
  fun setSummary(answerInput: AnswerInput2, summary: List<ContentNode>)
  fun getDisplayInfo(): Synthesizer
}
