/*
 * A stage that sets up the panel for recording. It dims and disables the control button, marks it
 * as waiting and prepares a bundled cue sound. PrepareCompleteHandler plays the cue and, when it
 * ends, sets the record tag and shows the question. restore returns the button to full opacity and
 * enables it, and stop halts the player.
 */
package com.ll100.leaf.ui.common.testable

import android.net.Uri
import android.view.View
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel.ButtonState

open class PrepareRecordingState(val question: Question) : ControllerBase() {
    override fun start(controller: TestablePageFragment) {
        panel.setPromptText("请准备答题")
        // Nothing in start's success path re-enables or brightens the button; only restore does.
        panel.evaluatorControlButton.setAlpha(0.5f)
        panel.evaluatorCount.visibility = View.GONE
        panel.setButtonTag(ButtonState.waiting)
        controller.player.stop()
        panel.evaluatorControlButton.setEnabled(false)
        // Play the cue sound before the question is shown for recording
        val disposable = controller.player
            .prepare(controller.activity, Uri.parse("asset:///recording_begin.mp3"))
            .subscribe(
                PrepareCompleteHandler(this, controller),
                PrepareErrorHandler(controller)
            )
        // The prepare subscription joins the inherited composite, together with the event
        // subscription that PrepareCompleteHandler adds.
        disposable.addToComposite(disposables)
    }

    override fun restore(controller: TestablePageFragment) {
        super.restore(controller)
        panel.evaluatorControlButton.setAlpha(1f)
        panel.evaluatorControlButton.setEnabled(true)
    }

    override fun stop(controller: TestablePageFragment) {
        super.stop(controller)
        controller.player.stop()
    }
}
