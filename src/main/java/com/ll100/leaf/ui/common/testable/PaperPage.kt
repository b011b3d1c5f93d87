package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry

/**
 * One page of a paper: the entries shown on it, in paper order. The floating suite buttons are
 * hidden unless a subclass shows them.
 */
open class PaperPage(@get:JvmName("entryList") val entries: MutableList<TestPaperEntry>) {
    var id: Long = 0
        private set

    fun entries() = entries

    fun getEntries() = entries

    fun assignId(id: Long) {
        this.id = id
    }

    open fun accept(visitor: PageVisitor) {
        visitor.visitPaperPage(this)
    }

    open fun bind(view: TestablePageHost, testPaperEntries: SuiteQuestionLoader) {
        view.setSuiteButtonVisible(false)
        view.setPreviewButtonVisible(false)
    }
}
