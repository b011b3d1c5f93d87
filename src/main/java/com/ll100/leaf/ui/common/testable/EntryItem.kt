package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry

/**
 * Adds nothing to TextEntryPage. Only the type differs.
 */
class EntryItem(entry: TestPaperEntry) : TextEntryPage(entry)
