package com.ll100.leaf.ui.common.testable

// UI 回调，默认空实现。
interface PageCallbacks {
    /**
     * Every method has an empty body, so implementers override only the events they need.
     */
    fun onPageLoaded(page: LoadedPage) {}
    fun onPageChanged(page: ChangedPage) {}
    fun onPageFinished(page: FinishedPage) {}
    fun onPageError(page: EntryItem2) {}
}
