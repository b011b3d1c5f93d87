/*
 * Shows the playback step for the current item. It subscribes to the item's controller for
 * progress and playing state, toggles pause and resume from the control button, and lets the right
 * button finish playback early before starting the controller. The control button's tag holds the
 * PlayState last drawn, so the click handler decides from what is on screen.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.PlayState
import io.reactivex.functions.Consumer

class PlaybackEvaluatorView(context: Context): EvaluatorView(context) {

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        // Draws the playing state first, so the tag is PLAYING before any state arrives and a
        // first tap pauses.
        showPlaying()

        bindCommon(viewModel)

        val controller = viewModel.getSpeakableItem(viewModel.currentIndex())

        controller.progress().subscribe({ percentage ->
            evaluatorProgress.progress = percentage
        }, {
            // A progress error resets the bar to zero instead of leaving it part-filled.
            evaluatorProgress.progress = 0
        })

        controller.isPlaying().subscribe({
            if (it) {
                showPlaying()
            }
            else {
                showPaused()
            }
        }, IgnoringErrorConsumer)

        evaluatorControlButton.setOnClickListener {
            if (evaluatorControlButton.tag == PlayState.PLAYING) {
                controller.pause()
            }
            else {
                controller.resume()
            }
        }

        setButtonText(evaluatorRightButton, "跳过播放")
        evaluatorRightButton.setOnClickListener {
            controller.finish()
        }

        controller.start()
    }

    private fun showPaused() {
        evaluatorPrompt.text = "点击继续播放"
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.tag = PlayState.PAUSED
    }

    private fun showPlaying() {
        evaluatorPrompt.text = "正在播放课文"
        evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
        evaluatorControlButton.tag = PlayState.PLAYING
    }

    /**
     * Drops playing-state errors, so the view keeps whichever state it last drew.
     */
    object IgnoringErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }
}
