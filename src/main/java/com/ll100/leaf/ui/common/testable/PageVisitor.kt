package com.ll100.leaf.ui.common.testable

// UI 回调，默认空实现。
interface PageVisitor {
    /**
     * Every method has an empty body, so implementers override only the pages they need.
     */
    fun visitSuitePage(page: SuitePage) {}
    fun visitPaperPage(page: PaperPage) {}
    fun visitQuestionsPage(page: QuestionsPage) {}
    fun visitTextEntryPage(page: TextEntryPage) {}
}
