/*
 * Runs the speaking panel of a testable page. A page with no questions gets a prompt and a
 * disabled evaluator button. Otherwise, tapping play switches the button to pause, prepares the
 * page's stages and then plays the question. Releasing the controller stops the page's audio
 * player.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class PreviewSpeakableController : ControllerBase() {
  override fun bindController(controller: TestablePageFragment) {
    super.bindController(controller)

    if (controller.currentPage.questions.isEmpty()) {
      speakablePanel.resetWithPrompt("预览状态不可答题")
      speakablePanel.evaluatorControlButton.isEnabled = false
      return
    }

    speakablePanel.resetWithPrompt("点击按钮开始播放")
    speakablePanel.setButtonTag(QuestionSpeakablePanel.ButtonState.play)
    speakablePanel.actionButtonTap(QuestionSpeakablePanel.ButtonState.play).subscribe {
      speakablePanel.setButtonTag(QuestionSpeakablePanel.ButtonState.pause)
      controller.prepareStages().subscribe({
        controller.playQuestion()
      }, {
        // A failed preparation puts the button back to play before the error is shown, so the user
        // can tap again.
        speakablePanel.setButtonTag(QuestionSpeakablePanel.ButtonState.play)
        controller.parentActivity.alertError(it)
      }).addToComposite(disposeBag)
    }.addToComposite(disposeBag)
  }

  override fun releaseController(controller: TestablePageFragment) {
    super.releaseController(controller)
    controller.audioPlayer.stop()
  }
}
