/*
 * Drives the controls of an evaluator view for spoken answers: a prompt, a progress bar, a
 * countdown, a left button and a control button. Callers set the control button's state with
 * setButtonTag, which stores the state in the button's tag. actionButtonTap turns clicks into that
 * stored state and lets through only the states the caller asks for. Volume updates are posted to
 * the view's thread before they reach the visualizer.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.DateFormats
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import java.math.BigDecimal

class QuestionSpeakablePanel(context: Context, attrs: AttributeSet): EvaluatorView(context, attrs) {
	enum class ButtonState {
		play, pause, record, retry, waiting
	}

	/**
	 * Passes only the button states given to its constructor.
	 */
	private class TypeFilter(private vararg val types: ButtonState) : Predicate<ButtonState> {
		override fun test(t: ButtonState): Boolean {
			return types.contains(t)
		}
	}

	/**
	 * Each click reads the tag back by name, so setButtonTag must have run first or valueOf fails.
	 * For example, with the tag set to record, actionButtonTap(play, pause) emits nothing.
	 */
	fun actionButtonTap(vararg types: ButtonState): Observable<ButtonState> {
		return RxView.clicks(evaluatorControlButton).map { ButtonState.valueOf(evaluatorControlButton.tag.toString()) }.filter(TypeFilter(*types))
	}

	fun hideLeftButton() {
		evaluatorLeftButton.text = ""
		evaluatorLeftButton.visibility = View.GONE
	}

	fun resetWithPrompt(text: String) {
		setPromptText(text)
		evaluatorProgress.progress = 0
		evaluatorCount.visibility = View.GONE
		evaluatorLeftButton.visibility = View.GONE
		evaluatorControlButton.isEnabled = true
	}

	fun updateProgress(time: Double, duration: Double) {
		// For example, time 3 and duration 12 give progress 25, and the count shows 9 as
		// remaining.
		evaluatorProgress.progress = (time / duration * 100).toInt()
		evaluatorCount.visibility = View.VISIBLE
		evaluatorCount.text = DateFormats.formatDuration((duration - time).toLong())
	}

	fun showPreparing(number: Int, totalTime: BigDecimal) {
		evaluatorPrompt.text = "准备答题"

		// The bar fills as the countdown drops. With totalTime 10 and number 4 left, progress is
		// 60.
		evaluatorProgress.progress = ((totalTime.toDouble() - number) / totalTime.toDouble() * 100).toInt()
		evaluatorCount.visibility = View.VISIBLE
		evaluatorCount.text = DateFormats.formatDuration(number.toLong())
	}

	fun showRecording() {
		evaluatorPrompt.text = "正在录音"
		evaluatorControlButton.setImageResource(R.drawable.ic_recording_simple)
	}

	fun showLeftButton(text: String) {
		evaluatorLeftButton.text = text
		evaluatorLeftButton.visibility = View.VISIBLE
	}

	fun updateVisualizer(volume: Double) {
		// The visualizer is changed only on the view's own thread, because the volume may come
		// from another thread.
		post(object : Runnable {
			override fun run() {
				evaluatorVisualizerView.addVolume(volume)
			}
		})
	}

	fun setButtonTag(type: ButtonState) {
		when (type) {
			ButtonState.play -> evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
			ButtonState.pause -> evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
			ButtonState.record -> evaluatorControlButton.setImageResource(R.drawable.ic_recording_simple)
			ButtonState.retry -> evaluatorControlButton.setImageResource(R.drawable.ic_sync_alt)
			ButtonState.waiting -> evaluatorControlButton.setImageResource(R.drawable.ic_hourglass_half)
		}

		// The tag is what actionButtonTap reads on each click, so the image and the state stay
		// paired.
		evaluatorControlButton.tag = type
	}

	fun setPromptText(prompt: String) {
		evaluatorPrompt.text = prompt
	}

}
