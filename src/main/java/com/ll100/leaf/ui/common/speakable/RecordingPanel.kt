/*
 * Drives the last panel of a read-aloud screen: it waits for viewModel.extractEntries, then offers
 * playback of the combined recording and submission of the entries. An empty result or a failed
 * extraction shows a retry button that calls viewModel.retry. The control button's tag holds the
 * PlayState last seen and picks what a tap does. Every subscription goes into disposables, which
 * is cleared when the view leaves the window.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import android.view.View
import com.ll100.bang_speak.R
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.utils.PlayState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * After the last item: combines the items' recordings, plays the whole recording back (the
 * sentence being heard is highlighted by the screen) and submits the results.
 */
class RecordingPanel(context: Context) : EvaluatorView(context) {
    private val disposables = CompositeDisposable()
    /**
     * The latest playback; null until the control button first starts one, so pause and stop
     * before then do nothing.
     */
    private var playable: Playable? = null

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        evaluatorCount.visibility = View.GONE
        evaluatorPrompt.text = "正在处理录音数据..."
        evaluatorControlButton.setImageResource(R.drawable.ic_hourglass_half)
        // Disabled until extraction finishes, so no tap can reach playback or retry early.
        evaluatorControlButton.isEnabled = false

        disposables.add(viewModel.extractEntries().subscribe({ entries ->
            if (entries.isEmpty()) {
                evaluatorPrompt.text = "录音处理失败, 请重读最后一句"
                evaluatorControlButton.setImageResource(R.drawable.ic_sync_alt)
                evaluatorControlButton.isEnabled = true
                onButtonClick(evaluatorControlButton) { viewModel.retry() }
            } else {
                showReady(viewModel, entries)
            }
        }, {
            evaluatorPrompt.text = "录音处理失败, 请重读最后一句"
            evaluatorControlButton.setImageResource(R.drawable.ic_sync_alt)
            evaluatorControlButton.isEnabled = true
            onButtonClick(evaluatorControlButton) { viewModel.retry() }
        }))
    }

    private fun showReady(viewModel: SpeakableViewModel, entries: List<PronunciationResult>) {
        // Relies on evaluationResults and its cachedRecordFile being set by this point; a null
        // throws here.
        val recordFile = viewModel.evaluationResults!!.cachedRecordFile!!
        evaluatorPrompt.text = "点击按钮回放录音"
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        // PENDING sends the first tap to startPlayback.
        evaluatorControlButton.tag = PlayState.PENDING
        evaluatorControlButton.isEnabled = true
        onButtonClick(evaluatorControlButton) {
            // PENDING and ENDED both fall to else, so a tap after playback has ended builds a new
            // playback through viewModel.play.
            when (evaluatorControlButton.tag) {
                PlayState.PLAYING -> playable?.pause()
                PlayState.PAUSED -> playable?.start()
                else -> startPlayback(viewModel, entries, Uri.fromFile(recordFile))
            }
        }

        setButtonText(evaluatorRightButton, "提交成绩")
        onButtonClick(evaluatorRightButton) {
            // Stops any playback before submitting; the button stays disabled after success and is
            // enabled again only on failure, so one request is in flight at a time.
            playable?.stop()
            evaluatorRightButton.isEnabled = false
            disposables.add(viewModel.submitEntries(entries)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    evaluatorPrompt.text = "提交成功"
                }, {
                    evaluatorPrompt.text = "提交失败, 请重试"
                    evaluatorRightButton.isEnabled = true
                }))
        }
    }

    private fun startPlayback(viewModel: SpeakableViewModel, entries: List<PronunciationResult>, uri: Uri) {
        val playback = viewModel.play(entries, uri)
        playable = playback
        disposables.add(playback.progressSubject().subscribe { evaluatorProgress.progress = it })
        // Subscribed before start, so the state changes that start causes reach the tag, prompt
        // and icon.
        disposables.add(playback.stateSubject().subscribe { state ->
            evaluatorControlButton.tag = state
            when (state) {
                PlayState.PLAYING -> {
                    evaluatorPrompt.text = "正在回放录音"
                    evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
                }
                PlayState.PAUSED -> {
                    evaluatorPrompt.text = "点击继续回放"
                    evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
                }
                else -> {
                    evaluatorPrompt.text = "点击按钮回放录音"
                    evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
                }
            }
        })
        playback.start()
    }

    override fun onDetachedFromWindow() {
        // clear rather than dispose leaves the container usable for later additions.
        disposables.clear()
        super.onDetachedFromWindow()
    }
}
