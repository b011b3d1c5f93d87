/*
 * Shows the ready step before study. Each control tap draws a disabled playing state and
 * subscribes to the view model's study-start stream; true selects the first item, false restores
 * the ready state.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_speak.R

class StartEvaluatorView(context: Context) : EvaluatorView(context) {

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        renderReady()
        // The button is disabled while a start is pending, so no new tap arrives until renderReady
        // enables it.
        RxView.clicks(evaluatorControlButton).flatMap {
            renderPlaying()
            viewModel.observeStudyStart()
        }.subscribe {
            if (it) {
                viewModel.selectItem(0, false)
            }
            else {
                renderReady()
            }
        }
    }

    private fun renderReady() {
        evaluatorPrompt.text = "点击按钮开始作业"
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.isEnabled = true
    }

    private fun renderPlaying() {
        evaluatorPrompt.text = "正在播放课文"
        evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
        evaluatorControlButton.isEnabled = false
    }
}
