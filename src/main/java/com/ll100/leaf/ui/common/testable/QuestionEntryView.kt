package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

/**
 * Adds nothing to QuestionsPage. It is open so it can be subclassed.
 */
open class QuestionEntryView(entry: TestPaperEntry, question: Question) : QuestionsPage(entry, question) {
}
