package com.ll100.leaf.ui.common.testable

/**
 * Every question of the page has its answer: the panel says so and offers to answer again.
 */
class CompletedMode : ControllerBase() {
    override fun start(controller: TestablePageFragment) {
        panel.resetWithPrompt("已完成作答")
        panel.evaluatorControlButton.isEnabled = false
        panel.showLeftButton("重新答题")
        panel.onButtonClick(panel.evaluatorLeftButton) {
            controller.showFinish()
        }
    }

    override fun restore(controller: TestablePageFragment) {
        panel.hideLeftButton()
        panel.evaluatorControlButton.isEnabled = true
    }
}
