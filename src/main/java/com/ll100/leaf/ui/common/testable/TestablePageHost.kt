package com.ll100.leaf.ui.common.testable

/**
 * The screen that shows a paper's pages, as the pages see it: the floating buttons that open a
 * question's suite or a suite's questions.
 */
interface TestablePageHost {
    fun setSuiteButtonVisible(suiteButtonVisible: Boolean)

    fun setPreviewButtonVisible(previewButtonVisible: Boolean)

    /**
     * A suite page is showing: its questions can be previewed.
     */
    fun setLoaded(loaded: Boolean) {
        setPreviewButtonVisible(loaded)
    }
}
