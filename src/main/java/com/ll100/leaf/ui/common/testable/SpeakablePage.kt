package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

/**
 * A page of spoken questions (human–machine dialogue): answered by recording.
 */
class SpeakablePage(entry: TestPaperEntry, question: Question) : QuestionEntryView(entry, question)
