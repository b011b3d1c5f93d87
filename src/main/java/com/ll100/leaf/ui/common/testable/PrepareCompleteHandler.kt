/*
 * Success consumer for preparing the recording cue sound. It subscribes to the player's events and
 * then starts playback. When the cue reports ENDED, it switches the panel button to record and
 * asks the controller to show the state's question.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel.ButtonState
import com.ll100.leaf.utils.PlayState
import io.reactivex.functions.Consumer

class PrepareCompleteHandler(
    private val state: PrepareRecordingState,
    private val controller: TestablePageFragment
) : Consumer<Any?> {
    internal class PlaybackEndedHandler(private val parent: PrepareCompleteHandler) :
        Consumer<PlayState?> {
        override fun accept(playState: PlayState?) {
            when (playState) {
                PlayState.ENDED -> {
                    parent.state.panel.setButtonTag(ButtonState.record)
                    parent.controller.showQuestion(parent.state.question)
                }
                else -> {}
            }
        }
    }

    override fun accept(result: Any?) {
        // The event subscription comes before play() so the ENDED event cannot be missed.
        val disposable = controller
            .player
            .eventSubject
            .subscribe(PlaybackEndedHandler(this))
        // The subscription is held in the owning state's disposables, so it lives as long as that
        // state's subscriptions.
        disposable.addToComposite(state.disposables)
        controller.player.play()
    }
}
