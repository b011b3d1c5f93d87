package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry

/**
 * A PaperPage built from a mutable list holding only the given entry.
 */
open class SingleEntryList(entry: TestPaperEntry) : PaperPage(mutableListOf(entry)) {
}
