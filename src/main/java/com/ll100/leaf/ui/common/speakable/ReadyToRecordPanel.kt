package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.ll100.bang_speak.R

/**
 * Waits for the user to (re)record the current item: shown when its playback is over and when its
 * recording could not be scored. The control button starts the recording.
 */
class ReadyToRecordPanel(context: Context) : EvaluatorView(context) {

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        bindCommon(viewModel)
        evaluatorPrompt.text = "点击按钮开始录音"
        evaluatorControlButton.setImageResource(R.drawable.ic_recording_simple)
        onButtonClick(evaluatorControlButton) {
            viewModel.showEvaluator()
        }
    }
}
