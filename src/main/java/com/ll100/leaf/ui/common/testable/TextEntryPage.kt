package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry

/**
 * A page holding one text entry (a passage or instructions) with no questions.
 */
open class TextEntryPage(entry: TestPaperEntry) : SingleEntryList(entry) {
    /**
     * The name of the paper part the entry opens, "" when none.
     */
    var text: String = ""

    init {
        assignId(entry.id)
    }

    override fun accept(visitor: PageVisitor) {
        visitor.visitTextEntryPage(this)
    }
}
