package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import com.ll100.bang_speak.R

/**
 * Shown when the practice is done: the control button does what the right button (set up by the
 * screen, e.g. "重新答题") does.
 */
class RetryEvaluatorView(context: Context) : EvaluatorView(context) {

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        evaluatorPrompt.text = "本次练习已完成"
        evaluatorCount.visibility = View.GONE
        evaluatorProgress.progress = 100
        evaluatorControlButton.setImageResource(R.drawable.ic_sync_alt)
        evaluatorControlButton.setOnClickListener {
            evaluatorRightButton.performClick()
        }
    }
}
