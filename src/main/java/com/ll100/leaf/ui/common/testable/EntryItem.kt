package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry

/**
 * Adds nothing to EntryItem2. Only the type differs.
 */
class EntryItem(entry: TestPaperEntry) : EntryItem2(entry)
