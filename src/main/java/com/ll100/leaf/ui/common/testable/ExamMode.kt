package com.ll100.leaf.ui.common.testable

/**
 * How a paper is shown: answered (testing), looked through without answering (preview), or
 * reviewed with its answers and explanations (view).
 */
enum class ExamMode {
    testing, preview, view
}
