/*
 * Shows the recording step. It starts evaluating the current item, mirrors the handle's progress
 * on the bar and its volume in the visualizer, and switches to a disabled processing state once
 * progress completes. Both the control button and the right button stop recording through
 * bindRightAction.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import com.ll100.bang_speak.R
import io.reactivex.functions.Consumer

class RecordingEvaluatorView(context: Context): EvaluatorView(context) {

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        bindCommon(viewModel)
        evaluatorPrompt.text = "正在录音"

        val handle = viewModel.evaluateItem(viewModel.currentIndex())
        handle.progress().subscribe({
            evaluatorProgress.progress = it
        }, IgnoringErrorConsumer, {
            renderProcessing()
        })

        handle.volume().subscribe {
            evaluatorVisualizerView.addVolume(it)
        }

        // The label changes on the last item because there is no next sentence to move to.
        if (viewModel.hasNextItem()) {
            setButtonText(evaluatorRightButton, "已读完, 下一句")
        }
        else {
            setButtonText(evaluatorRightButton, "已读完")
        }

        evaluatorControlButton.setImageResource(R.drawable.ic_end_simple)

        bindRightAction(evaluatorControlButton, evaluatorRightButton) {
            handle.stopRecording()
        }
    }

    private fun renderProcessing(){
        evaluatorPrompt.text = "正在处理音频数据..."
        evaluatorVisualizerView.reset()
        evaluatorRightButton.visibility = View.GONE
        evaluatorControlButton.setImageResource(R.drawable.ic_hourglass_half)
        // Disabled so the stop action can't be tapped again while audio is processed.
        evaluatorControlButton.isEnabled = false
    }

    object IgnoringErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }
}
