package com.ll100.leaf.ui.common.testable

/**
 * The result codes the suite dialogs return to the paper screen, which shows its floating button
 * again on them.
 */
object ActivityResults {
    fun questionSuiteResult() = HomeworkAnswerActivity.PREVIEW_RESULT_CODE

    fun suitePreviewResult() = HomeworkAnswerActivity.SUITE_RESULT_CODE
}
